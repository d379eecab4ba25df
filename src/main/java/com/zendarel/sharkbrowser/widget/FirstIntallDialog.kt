/*
 * Shows a bottom-anchored dialog with one acknowledge button. onCreate sets the layout, turns off
 * outside-touch dismissal and applies cancelAble to back press. It then sizes the window and
 * forwards the button click to the callback, which must dismiss the dialog itself.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import com.zendarel.sharkbrowser.R
import com.calsavik.ext.screenHeight
import com.calsavik.ext.screenWidth
import kotlinx.android.synthetic.main.dialog_install_first.*
import kotlin.math.min

class FirstIntallDialog(context: Activity, private val cancelAble: Boolean = true, private val msgStr: String? = null, private val isShow: Int = 0) :
    Dialog(context, R.style.commonDialog) {

    private var callback: BtnClickCallback? = null


    interface BtnClickCallback {
        fun onConfirmBtnClick(dialog: Dialog)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_install_first)
        //是否允许点击外部消失
        setCanceledOnTouchOutside(false)
        setCancelable(cancelAble)
        val windowParams = window?.attributes
        // Width is the shorter screen side. If the extensions report 1080 and 2340, width is 1080
        // in either orientation, so in landscape the dialog keeps its portrait width.
        windowParams?.width = min(context!!.screenWidth(), context!!.screenHeight())
        window?.attributes = windowParams
        window?.setWindowAnimations(R.style.dialogAnim)
        window?.setGravity(Gravity.BOTTOM)
        firstInstallKnow.setOnClickListener {
            callback?.onConfirmBtnClick(this)
        }

    }

    /**
     * 设置点击回调
     */
    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }


}
