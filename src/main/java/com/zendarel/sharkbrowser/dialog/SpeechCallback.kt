/*
 * Declares callbacks for a speech session: start, stop and volume level updates as an Int.
 */
package com.zendarel.sharkbrowser.dialog

interface SpeechCallback {
    fun onStart()
    fun onStop()
    fun onVolume(volume: Int)
}
