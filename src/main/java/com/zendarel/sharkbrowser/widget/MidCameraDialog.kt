/*
 * Full-screen dialog holding only a black view, covering the screen until it is dismissed.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

/** Plain black full-screen cover shown while the scanner screen opens. */
class MidCameraDialog(context: Activity) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A plain View built in code fills the window; no layout resource is used.
        setContentView(View(context).apply { setBackgroundColor(Color.BLACK) },
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
