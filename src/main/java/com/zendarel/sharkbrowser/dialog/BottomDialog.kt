/*
 * Makes a cancelable dialog that sits at the bottom of the window, spans the screen width and uses
 * the dialogAnim2 window animation.
 */
package com.zendarel.sharkbrowser.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendarel.sharkbrowser.R
import com.calsavik.ext.screenWidth

class BottomDialog(context: Context): Dialog(context, R.style.commonDialog){



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setWindowAnimations(R.style.dialogAnim2)
        window?.setGravity(Gravity.BOTTOM)

        // The attributes are assigned back to the window so that the changed width takes effect.
        val layoutParams = window?.attributes
        layoutParams?.width = context!!.screenWidth()
        window?.attributes = layoutParams
        setCancelable(true)
    }
}
