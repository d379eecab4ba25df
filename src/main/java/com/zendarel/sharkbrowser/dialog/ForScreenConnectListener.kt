/*
 * Receives connection callbacks from the Lelink SDK when a cast device connects or disconnects. In
 * both cases it only writes the extra code to the log under the LelinkSourceSDK tag.
 */
package com.zendarel.sharkbrowser.dialog

import com.hpplay.sdk.source.api.IConnectListener
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo
import com.calsavik.ext.logTagged

/**
 * 设备连接状态监听
 */
class ForScreenConnectListener : IConnectListener {
    /**
     * 设备连接状态回调
     */
    override fun onConnect(serviceInfo: LelinkServiceInfo, extra: Int) {
        logTagged("LelinkSourceSDK", "onConnect$extra")
    }

    /**
     * 设备失连回调
     */
    override fun onDisconnect(serviceInfo: LelinkServiceInfo, what: Int, extra: Int) {
        logTagged("LelinkSourceSDK", "onDisconnect$extra")
    }

}
