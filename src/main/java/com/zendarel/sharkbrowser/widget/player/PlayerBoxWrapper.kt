package com.zendarel.sharkbrowser.widget.player

import android.view.View

/** Lets ObjectAnimator set the player box's width and height by property name. */
class PlayerBoxWrapper(private val view: View) {

    fun getWidth(): Int = view.layoutParams.width

    fun setWidth(width: Int) {
        val lp = view.layoutParams
        lp.width = width
        view.layoutParams = lp
    }

    fun getHeight(): Int = view.layoutParams.height

    fun setHeight(height: Int) {
        val lp = view.layoutParams
        lp.height = height
        view.layoutParams = lp
    }
}
