/*
 * Starts picture mode for the mode's web view, passing its current URL, picture info and picture
 * set, and stores the resulting fragment back on the mode.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.content.Context
import androidx.fragment.app.FragmentManager

class EnterPictureModeAction constructor(private val mode: KingWeb.PictureMode, private val fragmentManager: FragmentManager): (Context) -> Unit {
    override fun invoke(context: Context) {
        KingWebHelper.enterPictureMode(KingWeb.getCurrentUrl(mode.web), mode.web, fragmentManager, KingWeb.getPictureInfo(mode.web), KingWeb.getPictureSet(mode.web)) {
            KingWeb.PictureMode.setPictureFragment(mode, it)
        }
    }
}
