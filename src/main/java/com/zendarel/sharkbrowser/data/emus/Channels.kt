package com.zendarel.sharkbrowser.data.emus

/**
 * Distribution channels, by the UMENG_CHANNEL value each build carries.
 */
enum class Channels(val channelName: String) {
    HUAWEI("huawei"),
    M360("360")
}
