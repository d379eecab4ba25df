/*
 * Runs speech recognition in a bottom-anchored dialog and hands the recognized text to a callback.
 * The companion entry point opens the dialog only after microphone permission is granted. On
 * create, a SpeechASR is built with this dialog as its listener and a main-looper handler for its
 * messages, and then it is started. Partial results update the title and errors show a retry
 * button. A final result is saved to search history, passed to the callback a second later, and
 * closes the dialog, which releases the recognizer.
 */
package com.zendarel.sharkbrowser.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.SearchBean
import com.zendarel.sharkbrowser.module.browser.BrowserTabManager
import com.zendarel.sharkbrowser.module.base.SpeechASR
import com.zendarel.sharkbrowser.module.speechsynthesis.SpeechSearchListener
import com.calsavik.base.GAManager
import com.calsavik.ext.logTagged
import kotlinx.android.synthetic.main.dialog_speech_search.*
import org.jetbrains.anko.runOnUiThread

class SpeechSearch (
    context: Context,
    private val callback: (String) -> Unit
) : Dialog(context, R.style.commonDialog),SpeechSearchListener {


    companion object{
        /**
         * Does nothing if there is no current activity; the analytics event is sent only when
         * permission is granted and the dialog is shown.
         */
        fun startSpeechSearch(context: Context,callback: (String) -> Unit){
            SharkApp.currentActivity()?.requestPermission(BaseActivity.MICROPHONE_PERMISSIONS, "语音识别需要您授予麦克风权限~"){
                    if (it) {
                        SpeechSearch(context,callback).show()
                        GAManager.Builder().setCategory("语音搜索-新").setAction("语音搜索功能点击").submit()
                    }
                }
        }
    }

    private var mSpeechASR: SpeechASR? = null

    /**
     * Handed to SpeechASR in init, so its messages are processed on the main thread by handleMsg.
     */
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            handleMsg(msg)
        }
    }


    /**
     * Releasing after super.dismiss frees the recognizer whenever the dialog closes, including
     * after a final result.
     */
    override fun dismiss() {
        super.dismiss()
        mSpeechASR?.release()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_speech_search)
        setCancelable(true)
        window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        window?.attributes?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes?.gravity = Gravity.BOTTOM
        initSpeechASR()
        speech_retry.setOnClickListener {
            msgTitle.text = "试着说出想要搜索的内容吧"
            mSpeechASR?.start()
            speech_retry.visibility = View.GONE
            speechWaveView.visibility = View.VISIBLE
            GAManager.Builder().setCategory("语音搜索-新").setAction("语音搜索重试点击").submit()

        }
    }


    private fun initSpeechASR() {
        mSpeechASR = SpeechASR()
        // Requires a current activity; the non-null assertion throws if none exists.
        mSpeechASR?.init(SharkApp.currentActivity()!!, mHandler)
        mSpeechASR?.setListener(this)
        mSpeechASR?.start()
    }


    private fun handleMsg(msg: Message) {
        logTagged("SpeechSearch", "msg:" + msg.obj)
        // Only codes 2 and 6 are acted on: code 2 restarts recognition and code 6 cancels it,
        // while other codes are only logged.
        when (msg.what) {
            2 -> {
                mSpeechASR?.start()
            }
            6 -> {
                mSpeechASR?.cancel()
            }
        }
    }

    /**
     * The title shows the keyword for 1000 ms before the callback runs and the dialog is
     * dismissed; the history row is written immediately on the calling thread.
     */
    override fun onAsrFinalResult(keyword: String) {
        context.runOnUiThread { msgTitle.text =  keyword;msgTitle.postDelayed({callback(keyword) ;dismiss() },1000)}
        DBManager.daoSession!!.searchBeanDao.insertOrReplace(SearchBean().apply {
            this.keyword =  keyword
            this.url = ""
            this.icon = ""
            timestamp = System.currentTimeMillis()
            privacyMode = BrowserTabManager.isNonTraceModeEnabled()
        })
    }

    override fun onAsrVolume(volumePercent: Int, volume: Int) {
        logTagged("SpeechSearch", "volume:$volumePercent")
        // The percent is tripled for the wave view, so 20 becomes 60f.
        speechWaveView.setVolume( volumePercent.toFloat() * 3)
    }

    override fun onAsrPartialResult(keyword: String) {
        context.runOnUiThread { msgTitle.text = keyword}
    }


    override fun onSpeechError() {
        // Undone by the retry button, which hides itself and shows the wave view again.
        context.runOnUiThread { msgTitle.text = "我没听清楚，请再说一次";speech_retry.visibility = View.VISIBLE;speechWaveView.visibility = View.INVISIBLE}
    }


}
