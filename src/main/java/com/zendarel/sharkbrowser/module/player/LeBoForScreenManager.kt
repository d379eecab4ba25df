package com.zendarel.sharkbrowser.module.player

import com.hpplay.sdk.source.api.LelinkSourceSDK

/** Casting through the Lebo (Lelink) SDK: ends the media sent to the TV. */
class LeBoForScreenManager private constructor() {
    fun stop() {
        LelinkSourceSDK.getInstance().stopPlay()
    }

    companion object {
        val instance by lazy { LeBoForScreenManager() }
    }
}
