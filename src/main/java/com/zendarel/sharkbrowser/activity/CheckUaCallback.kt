/*
 * Handles the two buttons of the user-agent dialog for the current page. One resumes the browser
 * and refreshes the page as it is. The other resumes the browser and reloads the page after
 * switching the host between its www and m. forms to match the user agent.
 */
package com.zendarel.sharkbrowser.activity

import android.app.Dialog
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.CheckUaDialog

class CheckUaCallback(private val menu: BottomMenuCallback) : CheckUaDialog.BtnClickCallback{
    override fun onCheckUaClick(dialog: Dialog) {
        // The bundled asset page is left alone, so only real pages are refreshed.
        if(menu.activity!!.currentUrl() != "file:///android_asset/fingertip.html"){
            BrowserActivity.getBrowser(menu.activity!!)?.resume()
            BrowserActivity.getBrowser(menu.activity!!)?.refresh()
        }
    }

    override fun onCheckUaAddHeadClick(dialog: Dialog) {
        var address: String?
        try {
            // Desktop user agent opens the www host, otherwise the mobile host
            if(SettingsManager.getUserAgent() == "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36"){
                address = menu.activity!!.currentUrl()!!.replace("://m.","://www.",false)
            }else{
                // A URL already on an m. host is kept unchanged.
                address = if(menu.activity!!.currentUrl()!!.contains("://m.")){
                    menu.activity!!.currentUrl()!!
                }else{
                    try {
                        menu.activity!!.currentUrl()!!.replace("://www.","://m.",false)
                    } catch (e: Exception) {
                        menu.activity!!.currentUrl()!!.replace("://.","://m.",false)
                    }
                }
            }
        } catch (e: Exception) {
            // Falls back to loading the current URL unchanged.
            address = menu.activity!!.currentUrl()
        }

        BrowserActivity.getBrowser(menu.activity!!)?.resume()
        menu.activity!!.loadUrl(address!!)
    }
}
