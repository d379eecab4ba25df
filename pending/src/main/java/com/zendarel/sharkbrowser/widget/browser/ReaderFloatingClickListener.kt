/*
 * Toggles between novel web-page mode and reader mode when the reader's floating button is
 * clicked. web.mNovelButtonState records which way the next click goes. Leaving the reader happens
 * at once, while entering it waits for a JavaScript call in the current page to return chapter
 * data as JSON.
 */
package com.zendarel.sharkbrowser.widget.browser

import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import android.os.Build
import android.view.View
import com.google.android.gms.analytics.HitBuilders
import com.zendarel.sharkbrowser.app.SharkApp
import com.calsavik.base.util.GsonHolder
import com.zendarel.sharkbrowser.widget.CommonFloatingWindow
import online.bugfly.novelwebparser.data.WebNovelData

/**
 * @Description:    阅读模式下悬浮按钮监听
 */
class ReaderFloatingClickListener(private val web: KingWeb) : CommonFloatingWindow.OnClick {

    override fun onBtnClick(view: View) {
        try {
            // False means the reader is showing. Closing it and setting the flag to true makes the
            // next click reopen it.
            if (!web.mNovelButtonState) {
                web.closeNovelReaderFragment()
                web.mNovelButtonState = true

                val mTracker = SharkApp.instance.getTracker()
                mTracker?.send(HitBuilders.EventBuilder().setCategory("小说浏览页_切换网页模式").setAction("进入小说网页模式").build())

            } else {
                // evaluateJavascript needs API 19, so on older devices clicks in this state do
                // nothing.
                if (Build.VERSION.SDK_INT >= 19) {
                    web.curWebView.evaluateJavascript("javascript:getMainChapterInfo()") {
                        // The callback runs after onBtnClick has returned, so the outer catch
                        // cannot see its errors. This inner catch also covers the !! reads of the
                        // current novel url, script and pattern.
                        try {
                        val novelData = GsonHolder.gson?.fromJson(it, WebNovelData::class.java)
                        // A null result, including when GsonHolder.gson is null, leaves the mode
                        // and the flag unchanged.
                        if (novelData != null) {
                            web.showReaderNovelFragment(false, web.mCurrentNovelUrl!!, web.mCurrentNovelJs!!, web.mCurrentNovelPattern!!, novelData, null)
                            web.readerModedFloatingButtonView?.post {
                                // Queued on the button view, so the button state and flag change
                                // after showReaderNovelFragment has been called.
                                web.readModeButtonState(true)
                                web.mNovelButtonState = false
                            }

                            val mTracker = SharkApp.instance.getTracker()
                            mTracker?.send(HitBuilders.EventBuilder().setCategory("小说浏览页_切换阅读模式").setAction("进入小说阅读模式").build())
                        }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // On a failure inside the click itself, the button is reset and the flag set to true,
            // so the next click tries reader mode again.
            web.readModeButtonState(false)
            web.mNovelButtonState = true
            e.printStackTrace()
        }
    }
}
