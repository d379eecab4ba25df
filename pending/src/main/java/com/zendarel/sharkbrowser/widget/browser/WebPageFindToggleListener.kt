/*
 * Click listener that shows the keyboard for the find field. If the field is focusable, it is
 * first made unfocusable and input is shown after 200 ms; otherwise input is shown at once.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.os.Handler
import android.view.View
import android.widget.EditText

import com.zendarel.sharkbrowser.R

internal class WebPageFindToggleListener(private val browser: SharkBrowser) : View.OnClickListener {

    override fun onClick(v: View?) {
        val findEdit = browser.findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit)

        // This branch clears focusability, so a later click takes the immediate path unless
        // something makes the field focusable again.
        if (findEdit.isFocusable) {
            browser.findViewById<View>(R.id.view)
                .findViewById<EditText>(R.id.findEdit).isFocusable = false
            Handler().postDelayed({
                browser.mBrowserController?.showInput(
                    browser.findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit)
                )
            }, 200)
        } else {
            browser.mBrowserController?.showInput(browser.findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit))
        }
    }
}
