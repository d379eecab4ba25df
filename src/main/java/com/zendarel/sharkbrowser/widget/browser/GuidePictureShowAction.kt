/*
 * Hides each ImageView and schedules showPicture for it, staggered by 39 ms through the shared
 * counter; a view that is not an ImageView instead re-enables startAnimation 600 ms later.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.zendarel.sharkbrowser.R
import kotlin.jvm.internal.Ref

class GuidePictureShowAction(
    val animation: BrowserGuideAnimation,
    val delayTime: Ref.LongRef
) : Function1<View, Unit> {
    override fun invoke(view: View) {
        if (view is ImageView) {
            view.alpha = 0f
            view.postDelayed(GuidePictureShowRunnable(this, view), delayTime.element)
            // Posts before incrementing, so a counter of 0 gives 0, 39, 78 ms.
            delayTime.element += 39
        } else {
            animation.findViewById<FrameLayout>(R.id.tempAnimBox).postDelayed(
                GuidePicturesEnableRunnable(this),
                600
            )
        }
    }

}
