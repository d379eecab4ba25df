package com.zendarel.sharkbrowser.pluginmanagement.download;

/** Outcome of cancelling or deleting a group of plugin downloads. */
public interface ResultCallback {
    void onSuccess();

    void onFailure();
}
