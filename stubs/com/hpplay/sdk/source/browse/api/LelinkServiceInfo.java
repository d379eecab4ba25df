// Stand-in for the Lelink cast SDK (not served by any registry): browsing finds no device and play calls do nothing; only the members this app calls.
package com.hpplay.sdk.source.browse.api;

public class LelinkServiceInfo {
    private String name;

    public String getName() {
        return name;
    }
}
