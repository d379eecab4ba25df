/*
 * Shows or hides the play float button for the detected video data, passing the web view's state
 * index and false for both remaining flags.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.content.Context
import com.zendarel.sharkbrowser.data.WebVideoData

class ShowButtonPlayAction constructor(private val finder: KingWeb.VideoTagFinder, private val isShow:Boolean, private val result: WebVideoData): (Context) -> Unit{
    override fun invoke(context: Context) {
        KingWeb.getFloatButtonManager(finder.web).showButtonPlay(isShow, result, false, KingWeb.getWebState(finder.web).index, false)
    }
}
