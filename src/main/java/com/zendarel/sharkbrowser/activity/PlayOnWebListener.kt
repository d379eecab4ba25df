/*
 * Saves the web-playback switch state under key_isplayonweb, and calls SharkWebView.runJs(false)
 * only when the switch is turned off.
 */
package com.zendarel.sharkbrowser.activity

import android.widget.CompoundButton
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.webwidget.SharkWebView

internal object PlayOnWebListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        SettingsManager.put("key_isplayonweb", isChecked)
        if(!isChecked){
            SharkWebView.runJs(false)
        }
    }
}
