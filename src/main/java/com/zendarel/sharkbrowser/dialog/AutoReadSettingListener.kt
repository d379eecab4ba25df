package com.zendarel.sharkbrowser.dialog

/** Told by the auto-read speed dialog when reading should go on, stop, or change speed. */
interface AutoReadSettingListener {
    fun onStart()
    fun onStop()
    fun onVolume(volume: Int)
}
