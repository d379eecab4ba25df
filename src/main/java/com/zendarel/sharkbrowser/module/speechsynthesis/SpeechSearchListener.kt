package com.zendarel.sharkbrowser.module.speechsynthesis

/** Results of one voice search, as SpeechASR reports them. */
interface SpeechSearchListener {
    fun onAsrFinalResult(keyword: String)
    fun onAsrVolume(volumePercent: Int, volume: Int)
    fun onAsrPartialResult(keyword: String)
    fun onSpeechError()
}
