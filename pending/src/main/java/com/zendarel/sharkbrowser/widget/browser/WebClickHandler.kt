package com.zendarel.sharkbrowser.widget.browser

import android.os.Handler
import android.os.Message
import android.webkit.WebView

import com.zendarel.sharkbrowser.module.browser.SharkBrowserController

class WebClickHandler(private var mBrowserController: SharkBrowserController?) : Handler() {

    private var mHost: String? = null
    private var mPictureMode: Boolean = false
    private var mPointX: Float = 0.toFloat()
    private var mPointY: Float = 0.toFloat()
    private var mHitTestResult: WebView.HitTestResult? = null

    /**
     * Stores the click context that the next message will report.
     */
    fun setData(pictureMode: Boolean, host: String, pointX: Float, pointY: Float, hitTestResult: WebView.HitTestResult?) {
        mHost = host
        mPointX = pointX
        mPointY = pointY
        mPictureMode = pictureMode
        mHitTestResult = hitTestResult
    }

    override fun handleMessage(message: Message?) {
        super.handleMessage(message)
        message?.let {
            // The URL is read from the "url" key of the message data and may be null.
            val url: String? = it.data.getString("url")
            // Until setData has given a host, every message is dropped.
            mHost?.let { host ->
                mBrowserController?.onWebClick(mPictureMode, host, mPointX, mPointY, url, mHitTestResult)
            }
        }
    }
}
