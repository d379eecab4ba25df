/*
 * When run, casts the view to EditText, so any other view throws, then enables touch focus and
 * requests focus.
 */
package com.zendarel.sharkbrowser.module.browser

import android.view.View
import android.widget.EditText

internal class FocusEditTextTask(
    private val view: View
) : Runnable {
    override fun run() {
        (view as EditText).isFocusable = true
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.findFocus()
    }
}
