/*
 * Opens the system settings screen when the attached view is clicked, starting it from the context
 * given at construction.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View

internal class SettingsClickListener(private val context: Context) :
    View.OnClickListener {
    override fun onClick(v: View) {
        val intent = Intent(
            Settings.ACTION_SETTINGS
        )
        context.startActivity(intent)
    }

}
