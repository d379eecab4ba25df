package net.telsario.novelreader.anim

import android.view.View

/** Turns pages sideways. The loader draws the new page after [updateScroll] has kept the old one. */
abstract class HorizontalPageAnim(w: Int, h: Int, view: View, listener: PageAnimListener) :
    BasePageAnim(w, h, view, listener) {

    fun updateScroll() {
        swapBitmaps()
    }
}
