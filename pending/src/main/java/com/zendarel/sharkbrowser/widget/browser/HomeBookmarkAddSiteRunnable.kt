/*
 * Runs after a site is added to the home quick cards: it injects the given script into the current
 * web view, then shows a short success toast.
 */
package com.zendarel.sharkbrowser.widget.browser

import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import android.widget.Toast
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.loadJs

/**
 * 快捷卡片添加网站后，执行js注入
 * */
class HomeBookmarkAddSiteRunnable(
        private val addSite: KingWeb.HomeBookmarkAdd,
        private val jsFun: String
) : Runnable {

    override fun run() {
        loadJs(addSite.web.curWebView, jsFun)
        Toast.makeText(addSite.web.context, R.string.addSuccess, Toast.LENGTH_SHORT).show()
    }
}
