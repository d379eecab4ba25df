// Stand-in for the Lelink cast SDK (not served by any registry): browsing finds no device and play calls do nothing; only the members this app calls.
package com.hpplay.sdk.source.browse.api;

import java.util.List;

public interface IBrowseListener {
    void onBrowse(int resultCode, List<LelinkServiceInfo> list);
}
