/*
 * Shows a modal dialog with one text field plus confirm and cancel buttons, and reports button
 * taps through BtnClickCallback. Settings are either kept in fields or written straight to the
 * inflated views, and onCreate wires the listeners and applies the constructor flags. Values kept
 * in fields, such as the default text, must be set before show(). Setters that touch views only
 * work after show() has run onCreate. Builder collects its settings and applies them in that
 * order.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.showToast
import kotlinx.android.synthetic.main.dialog_common_edit.*

class CommonEditDialog(context: Context,
                       private val cancelAble: Boolean = true,
                       private val msgStr:String? = null,
                       private val titleMessageIsShow:Boolean = true): Dialog(context, R.style.commonDialog) {

    // Stays null until set, so taps on either button then do nothing beyond the empty-input toast.
    private var callback: BtnClickCallback? = null
    // Shown when confirm is tapped with empty input; if left empty, that tap is silently ignored.
    private var toastMsg = ""
    // Read only in onCreate, so setting it after show() never reaches the field.
    private var mDefaultEditText = ""

    interface BtnClickCallback {
        fun onCancelBtnClick(dialog: Dialog)
        fun onConfirmBtnClick(dialog: CommonEditDialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_common_edit)
        window?.setWindowAnimations(R.style.dialogAnim)
        // Uses the default dealBtn of true, so only window cancelability changes here.
        setCancelAble(cancelAble)
        if(!titleMessageIsShow){
            titleMessage.visibility = View.GONE        }
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        if (mDefaultEditText.isNotEmpty()) {
            novelNameEdit.setText(mDefaultEditText)
        }
        if(msgStr != null){
            titleMessage.text = msgStr
        }
        // Confirm never dismisses the dialog itself; the callback decides. Input made only of
        // spaces still counts as non-empty.
        btn_confirm.setOnClickListener {
            val content = novelNameEdit.text
            if (content.isNotEmpty()) {
                callback?.onConfirmBtnClick(this)
            } else {
                if (toastMsg.isNotEmpty()) context.showToast(toastMsg)
            }
        }
        btn_cancel.setOnClickListener { callback?.onCancelBtnClick(this) }

        novelNameEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Recolours confirm on every edit: main colour while any text exists, grey once the
            // field is empty. For example, deleting the last character turns it grey.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val content = novelNameEdit.text
                if (content.isNotEmpty()) {
                    btn_confirm.setTextColor(context!!.resources.getColor(R.color.mainColorDay))
                } else {
                    btn_confirm.setTextColor(context!!.resources.getColor(R.color.gray))
                }
            }
        })
    }

    // An empty argument only greys confirm and keeps the current text. Otherwise the field is
    // replaced by the text with all spaces removed, so "a b c" becomes "abc". Needs the views, so
    // call it after show().
    fun setMessageText(text: String){
        if (text.isEmpty()) {
            btn_confirm.setTextColor(context!!.resources.getColor(R.color.gray))
        }else{
            novelNameEdit.text.clear()
            novelNameEdit.text.append(text.replace(" ",""))
        }
    }

    fun getMessageText() = novelNameEdit.text.toString()

    fun setTitleMessage(title:String){
        titleMessage.text = title
    }

    fun setDefaultEditText(text:String){
        this.mDefaultEditText = text
    }

    fun setBtnClickCallback(callback : BtnClickCallback?){
        this.callback = callback
    }

    fun setToastMsg(toast:String){
        this.toastMsg = toast
    }

    // Writes to the layout's title view rather than the window title; the Builder relies on this
    // overload.
    fun setTitle(msg:String){
        this.title.text = msg
    }

    fun setTextHint(hint:String){
        novelNameEdit.hint = hint
    }

    fun setCancelBtnText(text:String){
        btn_cancel.text = text
    }

    // The buttons are only touched when dealBtn is false: both become visible and cancel gets the
    // dialog background colour.
    fun setCancelAble(cancelAble : Boolean,dealBtn : Boolean = true){
        setCancelable(cancelAble)
        if (!dealBtn){
            btn_cancel.visibility = View.VISIBLE
            btn_confirm.visibility = View.VISIBLE
            btn_cancel.setBackgroundResource(R.color.dialogbg)

        }
    }

    fun setConfirmBtnText(text:String){
        btn_confirm.text = text
    }

    // Unset options keep these defaults, giving an empty title and hint, no callback and the
    // default button labels.
    class Builder{
        private var cancelAble = true
        private var editHitText:String = ""
        private var defaultEditText:String = ""
        private var title:String = ""
        private var btnConfirmText = "确认"
        private var btnCancelText = "取消"
        private var callback : BtnClickCallback? = null

        fun setCancelAble(cancelAble : Boolean) = apply {
            this.cancelAble = cancelAble
        }

        fun setTitle(title:String) = apply {
            this.title = title
        }

        fun setEditHintText(editHitText : String) = apply {
            this.editHitText = editHitText
        }

        fun setDefaultEditText(editText:String) = apply {
            this.defaultEditText = editText
        }

        fun setConfirmBtnText(text:String) = apply {
            this.btnConfirmText = text
        }

        fun setCancelBtnText(text:String) = apply {
            this.btnCancelText = text
        }
        fun setBtnClickCallback(callback : BtnClickCallback)= apply {
            this.callback = callback
        }

        fun show(context: Context): CommonEditDialog {
            // The empty message hides the title line and clears its text.
            val dialog = CommonEditDialog(context,this.cancelAble,"",false)
            dialog.setDefaultEditText(defaultEditText)
            // show() must run before the setters below because it triggers onCreate, and the
            // views exist only after setContentView there.
            dialog.show()

            // Sets the hint through findViewById rather than setTextHint; both reach the same
            // view.
            dialog.findViewById<EditText>(R.id.novelNameEdit).hint = editHitText
            dialog.setConfirmBtnText(btnConfirmText)
            dialog.setCancelBtnText(btnCancelText)
            dialog.setTitle(title)
            dialog.setBtnClickCallback(callback)
            return dialog
        }
    }

}
