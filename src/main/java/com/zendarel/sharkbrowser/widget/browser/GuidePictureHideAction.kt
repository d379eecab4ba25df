/*
 * Schedules hidePicture on each ImageView passed in and skips other views.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.view.View
import android.widget.ImageView
import kotlin.jvm.internal.Ref

class GuidePictureHideAction (
    val animation: BrowserGuideAnimation,
    val delayTime: Ref.LongRef
) : Function1<View, Unit> {

    override fun invoke(view: View) {
        if (view is ImageView) {
            // Decrements first, so a counter of 500 gives 475, 450, and so on.
            delayTime.element -= 25
            view.postDelayed(GuidePictureHideRunnable(this, view), delayTime.element)
        }
    }

}
