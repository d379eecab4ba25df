/*
 * Click listener that closes the in-page find bar. It clears the web view's match highlights,
 * empties the find text and hides the keyboard, then hides the bar 200 ms later.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.module.webwidget.SharkWebView

import kotlin.jvm.internal.Ref

internal class WebPageFindCloseListener(
    private val browser: SharkBrowser,
    private val web: Ref.ObjectRef<SharkWebView?>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // If no web view is held, the highlight clearing is skipped but the rest still runs.
        web.element?.clearMatches()
        val findEdit = browser.findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit)
        findEdit.text.clear()
        // Because it is posted, this hide runs after the closeInput call below.
        Handler().postDelayed({
            val rlPageFind = browser.findViewById<LinearLayout>(R.id.rlPageFind)
            rlPageFind.visibility = View.GONE
        }, 200)
        browser.mBrowserController?.closeInput(browser.findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit))
    }
}
