/*
 * Runs after the delay posted by hideTopToastHeader: it calls toggleAnim on the toast TextView
 * and, only once that animation ends, removes the adapter's header view. A cancelled animation
 * leaves the header in place.
 */
package com.zendarel.sharkbrowser.adapter.base

import android.animation.Animator
import android.widget.TextView
import com.zendarel.sharkbrowser.ext.toggleAnim

internal class HideToastRunnable(private val view: TextView?, private val adapter: CommonRecyclerAdapter<*>?) : Runnable {
    override fun run() {
        view?.toggleAnim(false,false,object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                adapter?.removeHeaderView()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
    }
}
