package com.zendarel.sharkbrowser.pluginmanagement.api

/**
 * 听书功能的回调
 */
interface SpeechSynthesisListener {

    /**
     * 获取下一章节
     */
    fun speechGetNextChapter(key :String): ChapterSpeech?

    /**
     * 当前正在阅读的章节
     */
    fun speechGetCurChapter(): ChapterSpeech?
}
