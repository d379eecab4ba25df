/*
 * A bottom notice that leaves the screen usable: the activity behind stays bright and keeps taking
 * touches while it shows. A link tap runs the action and closes it, or a timer closes it.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.zendarel.sharkbrowser.R

/**
 * Bottom notice "[message][link]" that does not block the screen; tapping the link runs
 * [onLinkClick] and closes it, and it closes by itself after 3 s.
 */
class Add2FileDialog(context: Context, private val message: String, private val link: String,
                     private val onLinkClick: () -> Unit) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_add2file)
        window?.run {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Without this the dialog window would darken the screen behind it.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Touches outside the dialog's window go to the window behind instead of being held by
            // the dialog.
            addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        }
        findViewById<TextView>(R.id.add2file_message).text = message
        findViewById<TextView>(R.id.add2file_link).apply {
            text = link
            setOnClickListener {
                // The action runs before the dialog closes.
                onLinkClick()
                dismiss()
            }
        }
        // Posted on the decor view, so it runs on the UI thread; isShowing skips the dismiss when
        // a link tap or back press closed it first.
        window?.decorView?.postDelayed({ if (isShowing) dismiss() }, 3000)
    }
}
