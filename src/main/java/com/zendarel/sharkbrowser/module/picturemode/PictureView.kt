/*
 * Builds one full-size page for a single picture. It inflates view_picture into itself and loads
 * the path or URL into the layout's PhotoView with Glide. On failure, the Glide listener swaps the
 * loading box for the error box. On success, it marks the page as long when the image's intrinsic
 * height exceeds the view's height, and isLongFigure exposes that flag to the fragment. Both
 * callbacks return false, so Glide still delivers the result to the target.
 */
package com.zendarel.sharkbrowser.module.picturemode

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.zendarel.sharkbrowser.R

class PictureView(context: Context, val pictureUrl: String) : FrameLayout(context) {

    /**
     * Starts false, is set only on a successful load, and is never reset.
     */
    private var longFigure = false

    init {
        loadPicture(pictureUrl)
    }

    fun isLongFigure() = longFigure

    private fun loadPicture(picture: String) {
        View.inflate(context, R.layout.view_picture, this)
        isClickable = true
        isFocusable = true
        setBackgroundColor(Color.BLACK)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val imageUrl = if (picture.startsWith("/storage")) {
            "file://$picture"
        } else
            picture
        Glide.with(context).load(imageUrl).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                findViewById<LinearLayout>(R.id.loadingBox_loading)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.loading_error)?.visibility = View.VISIBLE
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                resource?.let {
                    // The comparison uses the view's height when the image arrives. For example, a
                    // 3000px image in a 1920px-tall page counts as long. If the view has not been
                    // laid out yet, its height is 0, and any image with a positive height counts
                    // as long.
                    if (it.intrinsicHeight > this@PictureView.height) {
                        longFigure = true
                    }
                }
                return false
            }

        }
        ).into(findViewById<PhotoView>(R.id.photoView))
    }
}
