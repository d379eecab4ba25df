/*
 * Runs the video-count script in the current page, then tells the browser controller whether to
 * show the video button for this web view's index.
 */
package com.zendarel.sharkbrowser.widget.browser

import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import android.webkit.ValueCallback
import com.zendarel.sharkbrowser.manager.JsManager

/**
 * 视频检测结果线程
 *
 * @property isShow Boolean 是否显示
 * @property result String 检测结果
 * @property detection VidioTagDetection
 */
class VidioTagDetectionShowRunnable(
        private val detection: KingWeb.VidioTagDetection,
        private val isShow: Boolean,
        private val result: String
) : Runnable {

    override fun run() {
        detection.web.curWebView.evaluateJavascript(JsManager.VIDEO_COUNT_JS, object : ValueCallback<String> {
            override fun onReceiveValue(value: String) {
                // The button is hidden for a cross video, a "null" result, a count of zero or
                // less, or mChecked false. A count of 2 with mChecked true goes to the else
                // branch.
                if (detection.web.mIsCrossVideo || (value == "null") || !((Integer.parseInt(value) > 0) && detection.web.mChecked)) {
                    detection.web.mBrowserController?.showVideoButton(false, result, false, detection.web.curWebView.index)
                } else {
                    // Only this branch updates mIsPlayByIjkPlayer, copying isShow.
                    detection.web.mIsPlayByIjkPlayer = isShow
                    detection.web.mBrowserController?.showVideoButton(isShow, result, false, detection.web.curWebView.index)
                }
            }
        })
    }
}
