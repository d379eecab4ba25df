/*
 * Glide bitmap transformation that rounds corners by a radius converted once from dp to pixels;
 * the pixel radius also keys the disk cache and equality, so Glide reuses cached results only for
 * matching radii.
 */
package com.zendarel.sharkbrowser.widget

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/** Glide transformation that rounds the corners with a radius of [radiusDp] dp. */
class GlideRoundTransform(context: Context, private val radiusDp: Int) : BitmapTransformation() {

    /**
     * Rounded to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5, truncated to 8 px.
     */
    private val radiusPx = (context.resources.displayMetrics.density * radiusDp + 0.5f).toInt()

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        TransformationUtils.roundedCorners(pool, toTransform, radiusPx)

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("GlideRoundTransform$radiusPx".toByteArray())
    }

    override fun equals(other: Any?) = other is GlideRoundTransform && other.radiusPx == radiusPx

    override fun hashCode() = radiusPx
}
