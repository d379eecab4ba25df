/*
 * A loading dialog anchored to the bottom of the screen at full screen width, which the user
 * cannot dismiss; it shows either a loading box with a message or a tappable failure box. The
 * setters reach their views through synthetic lookups on the layout that onCreate sets, so call
 * them only after the dialog has been created.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.screenWidth
import kotlinx.android.synthetic.main.dialog_float_loading.*

class FloatLoadingDialog(context: Activity) : Dialog(context, R.style.novelLoadingDialogAnim) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_float_loading)

        //自定义弹窗位置、大小、风格
        window?.setWindowAnimations(R.style.dialogAnim)
        window?.setGravity(Gravity.BOTTOM)   //弹窗位置根据需求设置（eg：底部显示还是居中显示）
        val layoutParams = window?.attributes
        // Dialog.context is a platform type, so it is asserted non-null before reading the
        // screenWidth extension.
        layoutParams?.width = context!!.screenWidth
        window?.attributes = layoutParams
        //点击Dialog以外的地方，Dialog不会消失
        setCancelable(false)
    }

    fun setLoadingMessage(msg: String){
        loadingText.text = msg
    }

    fun setClickCallBack(callback: View.OnClickListener){
        loadingFailBox.setOnClickListener(callback)
    }

    fun loadingFail(fail: Boolean) {
        // Posting to loadingFailBox runs the swap on the UI thread, and afterwards exactly one of
        // the two boxes is visible.
        loadingFailBox.post {
            if (fail) {
                loadingFailBox.visibility = View.VISIBLE
                loadingBox.visibility = View.GONE
            } else {
                loadingFailBox.visibility = View.GONE
                loadingBox.visibility = View.VISIBLE
            }
        }
    }
}
