// Stand-in for the Baidu location SDK (not served by any registry): no Baidu service; start() answers once with Android's last known location, if any. Only the members this app calls.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
