/*
 * Passes the player-shrink switch state to SettingsManager.setPlayerShrink on every toggle.
 */
package com.zendarel.sharkbrowser.activity

import android.widget.CompoundButton
import com.zendarel.sharkbrowser.manager.SettingsManager

internal object PlayerShrinkListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        SettingsManager.setPlayerShrink(isChecked)
    }
}
