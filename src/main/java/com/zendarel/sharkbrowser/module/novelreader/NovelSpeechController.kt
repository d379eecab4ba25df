/*
 * Reads novel chapters aloud through a speech synthesizer that is created by reflection. Chapter
 * text is cut into 200-character segments, and each segment is queued under an increasing numeric
 * utterance id that is mapped to its chapter key. Progress callbacks queue the next chapter when
 * playback nears the last queued segments. Resume uses the id-to-key map to detect that the reader
 * has changed chapter. Queuing is posted to the main thread, and a speech request made before the
 * synthesizer is ready waits for its init callback.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zendarel.sharkbrowser.pluginmanagement.api.ChapterSpeech
import com.zendarel.sharkbrowser.pluginmanagement.api.SpeechSynthesis
import com.zendarel.sharkbrowser.pluginmanagement.api.SpeechSynthesisHostListener
import com.zendarel.sharkbrowser.pluginmanagement.api.SpeechSynthesisListener
import com.calsavik.ext.logVerbose

/**
 * 小说语音朗读控制器
 *
 * 管理语音的播放、暂停、恢复和停止
 */
class NovelSpeechController(context: Activity, private val speechListener: SpeechSynthesisListener) :
    SpeechSynthesisHostListener,
    SpeechSynthesis {

    /**
     * 合成器未初始化时请求了朗读，初始化完成后再开始
     */
    private var speakOnInit: Boolean = false

    /**
     * 已加入朗读队列的段数
     */
    private var speakCount: Int = 0

    /**
     * 下一段朗读内容的序号
     */
    private var speakIndex: Int = 0

    /**
     * 上次朗读的章节
     */
    private var lastSpeechChapter: ChapterSpeech? = null

    /**
     * 语音合成对象
     */
    private var synthesizer: SpeechSynthesis? = null

    /**
     * Set by pause and cleared by resume, so the synthesizer's resume is only called after a pause
     * made through this class.
     */
    private var paused: Boolean = false

    /**
     * 缓存每段的语音朗读内容
     */
    private var tempContents = mutableListOf<String>()

    /**
     * 存储序号对应的章节key
     */
    private var chapterKeyByIndex = mutableMapOf<Int, String>()

    /**
     * 主线程的handler
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 每段的长度
     */
    private val singleContentLength = 200

    /**
     * 上次触发预加载下一章的段落序号
     */
    private var currentUtteranceId: String = ""

    init {
        initSynthesizer(context)
    }

    private fun initSynthesizer(context: Activity) {
        // Loads the synthesizer class by name and calls its (Context, host listener) constructor
        // with this controller as the listener, so synthesizer callbacks arrive here. If the
        // instance is not a SpeechSynthesis, synthesizer stays null and every delegated call does
        // nothing.
        val pro = context.classLoader.loadClass("com.zendarel.sharkbrowser.voicesynthesis.NonBlockSyntherizer")
        val method = pro?.getDeclaredConstructor(Context::class.java, SpeechSynthesisHostListener::class.java)
        method?.isAccessible = true
        val instance = method?.newInstance(context, this)
        synthesizer = instance as? SpeechSynthesis
        logVerbose("proSpeek---->title::")
    }

    override fun isIsInitied(): Boolean {
        return synthesizer?.isIsInitied() ?: false
    }

    override fun onSpeechProgressChanged(utteranceId: String, progress: Int) {

        logVerbose("播放进度回调, progress：$progress;序列号:$utteranceId")
        // Utterance ids are the decimal speakIndex strings given when segments were queued, so
        // parsing one recovers its segment number.
        val index = Integer.parseInt(utteranceId)
        // Preloads the next chapter when speakCount exceeds this id by at most 2, e.g. count 10
        // and id 8. The same id never triggers twice.
        if (speakCount - index <= 2 && utteranceId != currentUtteranceId) {
            currentUtteranceId = utteranceId
            speakNextChapter()
        }
    }

    override fun onSpeechSynthesisInited() {
        if (speakOnInit) {
            // The deferred request starts now. The flag is then cleared so that a later init
            // callback does not restart speech again.
            restartSpeech()
            speakOnInit = false
        }
    }

    override fun pause() {
        paused = true
        synthesizer?.pause()
    }

    override fun release() {
        synthesizer?.release()
    }

    override fun resume() {

        // speakIndex - 1 is the last queued segment. If its chapter key differs from the reader's
        // current chapter, speech restarts on the current chapter instead of resuming the old
        // queue.
        val tempKey = chapterKeyByIndex[speakIndex - 1]
        val curCh = speechListener.speechGetCurChapter()
        if (tempKey != curCh?.getKey()) {
            restartSpeech()
        } else {
            if (paused) {
                paused = false
                synthesizer?.resume()
            }
        }
    }

    override fun speak(text: String, utteranceId: String) {
        synthesizer?.speak(text, utteranceId)
    }

    override fun stop() {
        synthesizer?.stop()
    }

    /**
     * 如果预朗读的章节已经加载就开始朗读
     */
    private fun speakNextChapter() {

        val runnable = Runnable {
            val nextChapter = lastSpeechChapter?.getKey()?.let { speechListener.speechGetNextChapter(it) }
            if (nextChapter != null) {
                val tempKey = nextChapter.getKey()
                // Skips a next chapter whose key matches the last spoken one, so the same text is
                // not queued twice.
                if (tempKey != lastSpeechChapter!!.getKey()) {
                    tempContents.clear()
                    splitAndQueue(nextChapter.getContent())
                    tempContents.forEach {
                        speak(it, speakIndex.toString())
                        chapterKeyByIndex[speakIndex] = nextChapter.getKey()
                        speakIndex++
                    }
                    // The count is added to rather than reset, which keeps speakCount equal to
                    // speakIndex as ids keep growing across chapters.
                    speakCount += tempContents.size
                    lastSpeechChapter = nextChapter
                }
            }
        }
        handler.post(runnable)
    }

    /**
     * (重新)开始语音朗读
     */
    fun restartSpeech() {
        logVerbose("speek-------->isIsInitied::${isIsInitied()}")
        if (!isIsInitied()) {
            speakOnInit = true
            return
        }

        val runnable = Runnable {

            val chapterSpeech = speechListener.speechGetCurChapter()
            if (chapterSpeech != null) {

                tempContents.clear()
                splitAndQueue(chapterSpeech.getContent())
                // Stops current speech before queuing the new segments. speakIndex is not reset,
                // so the new ids continue on from earlier ones.
                stop()
                tempContents.forEach {
                    logVerbose("content---->$it\nindex----->$speakIndex")
                    speak(it, speakIndex.toString())
                    chapterKeyByIndex[speakIndex] = chapterSpeech.getKey()
                    speakIndex++
                }
                speakCount = speakIndex
                lastSpeechChapter = chapterSpeech
            }
        }
        handler.post(runnable)
    }

    private fun splitAndQueue(content: String) {
        // Recursively cuts the text into pieces of at most 200 characters. For example, 450
        // characters give pieces of 200, 200 and 50. Empty content yields a single empty segment.
        if (content.length > singleContentLength) {
            tempContents.add(content.substring(0, singleContentLength))
            splitAndQueue(content.substring(singleContentLength, content.length))
        } else {
            tempContents.add(content)
        }
    }

    fun destroy() {
        release()
    }
}
