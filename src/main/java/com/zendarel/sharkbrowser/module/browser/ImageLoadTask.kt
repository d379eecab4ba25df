/*
 * Runnable that loads the image at url through Glide, blocking on get() for a 160 by 160 result,
 * then passes the drawable to callback, or null if any exception is thrown.
 */
package com.zendarel.sharkbrowser.module.browser

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide

internal class ImageLoadTask(
    private val context: Context,
    private val url: String,
    private val callback: (Drawable?) -> Unit
) : Runnable {
    override fun run() {
        try {
            val drawable = Glide.with(context)
                    .load(url).submit(160, 160).get()
            callback(drawable)
        } catch (e: Exception) {
            callback(null)
        }
    }
}
