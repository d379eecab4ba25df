/*
 * Appends a PictureInfo's images to the picture fragment stored for the given picture mode, and
 * does nothing when no fragment is set.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.content.Context
import com.zendarel.sharkbrowser.data.PictureInfo

class AddMorePicturesAction constructor(private val mode: KingWeb.PictureMode, private val addMorePics: PictureInfo): (Context) -> Unit {
    override fun invoke(context: Context) {
        KingWeb.PictureMode.getPictureFragment(mode)?.addPictures(addMorePics.imgs)
    }
}
