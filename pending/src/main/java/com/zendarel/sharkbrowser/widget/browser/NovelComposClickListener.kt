/*
 * Handles the floating button click. The analytics event is sent at once. After a 200 ms delay on
 * the current web view, it runs the page's checkNode(1) script, calls floatingButtonCtro with
 * false, resets ncIndex to -1 and scrolls the page to the top.
 */
package com.zendarel.sharkbrowser.widget.browser

import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import android.view.View
import com.google.android.gms.analytics.HitBuilders
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.ext.loadJs
import com.zendarel.sharkbrowser.widget.CommonFloatingWindow

/**
 * 回到顶部点击按钮点击回调
 * */
class NovelComposClickListener(
        private val novelCompos: KingWeb.NovelCompos
) : CommonFloatingWindow.OnClick {

    override fun onBtnClick(view: View) {
        novelCompos.web.curWebView.postDelayed(object : Runnable {
            override fun run() {
                loadJs(novelCompos.web.curWebView, "javascript:checkNode(1)")
                novelCompos.web.floatingButtonCtro(novelCompos.web.flWindow, false)
                novelCompos.web.ncIndex = -1
                novelCompos.web.curWebView.scrollTo(0, 0)
            }
        }, 200)
        SharkApp.instance.getTracker()?.send(HitBuilders.EventBuilder().setCategory("网页搜索_优选结果").setAction("点击排序按钮").build())
    }
}
