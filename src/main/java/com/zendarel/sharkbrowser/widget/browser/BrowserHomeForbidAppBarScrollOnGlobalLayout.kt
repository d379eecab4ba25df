/*
 * A drag callback whose canDrag always returns false, so the app bar ignores drags.
 */
package com.zendarel.sharkbrowser.widget.browser

import com.google.android.material.appbar.AppBarLayout

class BrowserHomeForbidAppBarScrollOnGlobalLayout : AppBarLayout.Behavior.DragCallback() {
    override fun canDrag(appBarLayout: AppBarLayout): Boolean = false
}
