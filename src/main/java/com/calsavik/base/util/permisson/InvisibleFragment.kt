package com.calsavik.base.util.permisson

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * A fragment without a view, added by FloatWindowManager to start the settings screen for a result
 * and to report back whether the float-window permission is granted.
 */
class InvisibleFragment : Fragment() {
    private var callback: ((allGranted: Boolean) -> Unit)? = null

    fun requestFloatWindow(activity: FragmentActivity, callback: (allGranted: Boolean) -> Unit) {
        if (FloatWindowManager.hasFloatWindowPermission(activity)) {
            callback(true)
            return
        }
        this.callback = callback
        FloatWindowManager.requestFloatWindowPermission(activity)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val context = context ?: return
        callback?.invoke(FloatWindowManager.hasFloatWindowPermission(context))
        callback = null
    }
}
