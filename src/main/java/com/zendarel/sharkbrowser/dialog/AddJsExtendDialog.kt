package com.zendarel.sharkbrowser.dialog

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.fragment.JsExtendEditFragment

/**
 * Asks which kind of JS extension to write, passive (runs by itself on matching sites) or
 * active (runs when picked), and opens the editor for a new one of that kind.
 */
class AddJsExtendDialog(private val activity: Activity) : Dialog(activity, R.style.commonDialog) {

    init {
        setContentView(R.layout.dialog_add_js_extend)
        window?.let {
            it.setWindowAnimations(R.style.dialogAnim)
            it.setGravity(Gravity.BOTTOM)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        findViewById<TextView>(R.id.addPassiveJsExtend).setOnClickListener { edit(true) }
        findViewById<TextView>(R.id.addActiveJsExtend).setOnClickListener { edit(false) }
        findViewById<TextView>(R.id.addJsExtendCancel).setOnClickListener { dismiss() }
    }

    private fun edit(passive: Boolean) {
        dismiss()
        addFragment(activity, R.id.pluginLayoutRoot, JsExtendEditFragment(passive), "", false)
    }
}
