/*
 * A drag callback that refuses every drag, so the attached app bar ignores direct dragging.
 */
package com.zendarel.sharkbrowser.widget.browser

import com.google.android.material.appbar.AppBarLayout

/**
 * 禁止appbar滚动
 */
class BrowserHomeForbidAppBarScroll : AppBarLayout.Behavior.DragCallback() {
    override fun canDrag(appBarLayout: AppBarLayout): Boolean = false
}
