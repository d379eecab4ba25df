/*
 * Reads the app's distribution channel name from the UMENG_CHANNEL manifest meta-data, and returns
 * cachedChannel instead whenever that field is non-empty.
 */
package com.zendarel.sharkbrowser.manager

import android.content.Context
import android.content.pm.PackageManager
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.emus.Channels

object ChannelHelper {
    private var cachedChannel = ""

    const val SHARED_VERSION = 10

    val channel: String
        get() = if (cachedChannel.isEmpty()) {
            readChannelFromMetaData(SharkApp.instance)
        } else cachedChannel

    /**
     * Looks the package up with GET_META_DATA so metaData is filled in. A missing UMENG_CHANNEL
     * key yields the HUAWEI channel name, and a NameNotFoundException yields the M360 one.
     */
    private fun readChannelFromMetaData(context: Context): String {
        try {
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val channel = applicationInfo.metaData.getString("UMENG_CHANNEL")
            return channel ?: Channels.HUAWEI.channelName
        } catch (e: PackageManager.NameNotFoundException) {
            return Channels.M360.channelName
        }

    }

}
