/*
 * Shows a scan result in a full-screen, bottom-anchored dialog that has a back button and a copy
 * button. The copy button puts the result on the clipboard. Callers pass the text through
 * show(text), which first calls the Dialog's own show so that onCreate inflates the layout. The
 * text is then kept in mScanResult for the copy click.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.screenHeight
import com.zendarel.sharkbrowser.ext.screenWidth
import com.zendarel.sharkbrowser.ext.showToast

/**
 * 扫描结果
 */
class ScanResultDialog(context: Activity) : Dialog(context, R.style.commonDialog), View.OnClickListener {

    /**
     * Holds the last text passed to show(text) and is read by the copy button; it stays null until
     * show(text) runs.
     */
    private var mScanResult: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_scan_result)
        window?.setWindowAnimations(R.style.dialogAnim)
        window?.setGravity(Gravity.BOTTOM)
        val attributes = window?.attributes
        // Width and height are both set to the screen size, so the window covers the whole display
        // even though its gravity is bottom.
        attributes?.width = screenWidth(context)
        attributes?.height = screenHeight(context)
        window?.attributes = attributes
        findViewById<Button>(R.id.backBtn).setOnClickListener(this)
        findViewById<Button>(R.id.copyBtn).setOnClickListener(this)
    }

    fun show(text: String) {
        // Calling show first lets onCreate inflate the layout on the first display, so the
        // findViewById calls below can find their views.
        show()
        mScanResult = text
        findViewById<TextView>(R.id.scanResult).text = text
        // The copy button is hidden when the text equals the fixed no-result string, so only a
        // real result can be copied.
        if (text == "无结果")
            findViewById<Button>(R.id.copyBtn).visibility = View.GONE
        else
            findViewById<Button>(R.id.copyBtn).visibility = View.VISIBLE
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.backBtn -> {
                dismiss()
            }
            R.id.copyBtn -> {
                val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // "sharkCopy" is only the clip's label; the content placed on the clipboard is
                // mScanResult.
                val clipData = ClipData.newPlainText("sharkCopy", mScanResult)
                clipboardManager.setPrimaryClip(clipData)
                context.showToast(R.string.copyToClipboardFinished)
                dismiss()
            }
        }
    }

}
