/*
 * Loads the image at path into the homeBackground view with Glide. HomeWallpaperTask posts it to
 * the UI thread after reading the saved path.
 */
package com.zendarel.sharkbrowser.activity.browser

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.zendarel.sharkbrowser.R
import org.jetbrains.anko.find

class HomeWallpaperSetter(private val activity: BrowserActivity, private val path: String?) : ((BrowserActivity) -> Unit) {

    /**
     * Uses the captured activity and ignores the `it` argument.
     */
    override fun invoke(it: BrowserActivity) {

        Glide.with(activity).load(path)
                .into(activity.find<ImageView>(R.id.homeBackground))
    }
}
