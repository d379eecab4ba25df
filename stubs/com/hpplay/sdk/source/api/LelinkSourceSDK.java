// Stand-in for the Lelink cast SDK (not served by any registry): browsing finds no device and play calls do nothing; only the members this app calls.
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.ArrayList;
import java.util.List;

public class LelinkSourceSDK {
    private static final LelinkSourceSDK INSTANCE = new LelinkSourceSDK();
    private IBrowseListener browseListener;

    public static LelinkSourceSDK getInstance() {
        return INSTANCE;
    }

    public void setBrowseResultListener(IBrowseListener listener) {
        browseListener = listener;
    }

    /** Reports a finished search (code 1) with no device found. */
    public void startBrowse() {
        if (browseListener != null) {
            browseListener.onBrowse(1, new ArrayList<>());
        }
    }

    public void stopBrowse() {
    }

    public void setConnectListener(IConnectListener listener) {
    }

    public List<LelinkServiceInfo> getConnectInfos() {
        return new ArrayList<>();
    }

    public void startPlayMedia(LelinkPlayerInfo info) {
    }

    public void stopPlay() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void addVolume() {
    }

    public void subVolume() {
    }

    public void seekTo(int position) {
    }
}
