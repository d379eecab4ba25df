/*
 * Saves the background-playback switch state under the key_isplayonbackground setting whenever it
 * is toggled.
 */
package com.zendarel.sharkbrowser.activity

import android.widget.CompoundButton
import com.zendarel.sharkbrowser.manager.SettingsManager

internal object PlayOnBackgroundListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        SettingsManager.put("key_isplayonbackground", isChecked)
    }
}
