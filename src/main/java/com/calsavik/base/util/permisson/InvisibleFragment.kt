package com.calsavik.base.util.permisson

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * A fragment without a view that starts a permission settings screen for a result and reports back
 * whether the permission is granted: the float window (FloatWindowManager) or writing system
 * settings.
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

    /** WRITE_SETTINGS; granted at install time below Android 6.0. */
    fun requestWriteSettings(callback: (granted: Boolean) -> Unit) {
        if (canWriteSettings()) {
            callback(true)
            return
        }
        this.callback = callback
        startActivityForResult(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
            Uri.parse("package:${requireContext().packageName}")), REQUEST_WRITE_SETTINGS)
    }

    private fun canWriteSettings(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(requireContext())

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val context = context ?: return
        val granted = if (requestCode == REQUEST_WRITE_SETTINGS) canWriteSettings()
        else FloatWindowManager.hasFloatWindowPermission(context)
        callback?.invoke(granted)
        callback = null
    }

    private companion object {
        const val REQUEST_WRITE_SETTINGS = 3
    }
}
