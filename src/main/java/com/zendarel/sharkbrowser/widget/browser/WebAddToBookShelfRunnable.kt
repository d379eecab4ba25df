/*
 * After a book is added to the bookshelf, shows a short success toast and then, when a browser
 * controller is set, notifies it that the shelf changed.
 */
package com.zendarel.sharkbrowser.widget.browser

import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import android.widget.Toast
import com.zendarel.sharkbrowser.R
import kotlin.jvm.internal.Ref

/**
 * 加入书架成功后提示并通知浏览器
 * */
class WebAddToBookShelfRunnable(
        private val listener: KingWeb.WebAddToBookShelfListener,
        private val novelBean: Ref.ObjectRef<*>
) : Runnable {

    override fun run() {
        Toast.makeText(listener.web.context, R.string.addSuccess, Toast.LENGTH_SHORT).show()
        listener.web.mBrowserController?.onBookShelfChanged()
    }

}
