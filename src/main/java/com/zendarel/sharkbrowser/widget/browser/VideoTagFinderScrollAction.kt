/*
 * When invoked with a Context, it runs the page's startVideoScroll(2,0) script in the current web
 * view.
 */
package com.zendarel.sharkbrowser.widget.browser

import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import android.content.Context
import com.zendarel.sharkbrowser.ext.loadJs

/**
 * 调用页面的视频滚动脚本
 * */
class VideoTagFinderScrollAction(
        private val finder: KingWeb.VideoTagFinder
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        loadJs(finder.web.curWebView, "javascript:startVideoScroll(2,0)")
    }
}
