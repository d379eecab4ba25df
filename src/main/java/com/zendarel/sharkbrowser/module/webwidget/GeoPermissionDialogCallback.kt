/*
 * Answers a WebView geolocation permission request from a dialog: cancel denies the origin and
 * confirm grants it, both pass on the retain flag, and both dismiss the dialog.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.app.Dialog
import android.webkit.GeolocationPermissions
import com.zendarel.sharkbrowser.widget.CommonDialog

class GeoPermissionDialogCallback constructor(private val callback: GeolocationPermissions.Callback?, private val origin:String,private val retain:Boolean): CommonDialog.BtnClickCallback {
    override fun onCancelBtnClick(dialog: Dialog) {
        callback?.invoke(origin, false, retain)
        dialog.dismiss()
    }

    override fun onConfirmBtnClick(dialog: Dialog) {
        callback?.invoke(origin, true, retain)
        dialog.dismiss()
    }
}
