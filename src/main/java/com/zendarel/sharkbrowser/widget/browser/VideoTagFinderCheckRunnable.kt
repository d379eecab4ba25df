/*
 * Rechecks the current page with the video-count script. If it reports videos, it plays the shared
 * WebVideoData and stores its source as the web view's resource URL; otherwise it only logs.
 */
package com.zendarel.sharkbrowser.widget.browser

import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import android.webkit.ValueCallback
import com.zendarel.sharkbrowser.data.WebVideoData
import com.zendarel.sharkbrowser.ext.LogUtils
import com.zendarel.sharkbrowser.manager.JsManager
import kotlin.jvm.internal.Ref

/**
 * 查询视频标签线程
 * */
class VideoTagFinderCheckRunnable(
        private val finder: KingWeb.VideoTagFinder,
        private val webVideoData: Ref.ObjectRef<WebVideoData>
) : Runnable {

    override fun run() {
        finder.web.curWebView.evaluateJavascript(JsManager.VIDEO_COUNT_JS, object : ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                // The "null" test comes first and short-circuits, so parseInt is skipped for that
                // result; a count of 3 plays the video, 0 only logs.
                if ((value != "null") && (Integer.parseInt(value) > 0)) {
                    finder.web.playWebVideo(webVideoData.element, finder.web.videoCanDownload)
                    finder.web.curWebView.resouceUrl = webVideoData.element.videoSrc
                } else LogUtils.log(finder, "当前页面是否仍是视频页")
            }
        })
    }
}
