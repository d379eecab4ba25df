/*
 * Shows views, hides them as GONE, and sets click listeners.
 */
package com.zendarel.sharkbrowser.ext

import android.view.View

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.click(action: (View) -> Unit) = setOnClickListener(action)
