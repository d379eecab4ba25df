/*
 * Links the geolocation dialog to WebView's permission callback. Confirm grants the requesting
 * origin and cancel denies it, both passing the remember flag. Each button then dismisses the
 * dialog; with a null callback, only the dismiss happens.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.app.Dialog
import android.webkit.GeolocationPermissions
import com.zendarel.sharkbrowser.widget.CommonDialog

/**
 * 地理位置权限弹框回调
 * @property callback 权限回调
 * @property origin 请求网站链接
 * @property remember 是否记住
 * */
class GeolocationPromptCallback(
        private val callback: GeolocationPermissions.Callback?,
        private val origin: String,
        private val remember: Boolean
) : CommonDialog.BtnClickCallback {

    override fun onConfirmBtnClick(dialog: Dialog) {
        callback?.invoke(origin, true, remember)
        dialog.dismiss()
    }

    override fun onCancelBtnClick(dialog: Dialog) {
        callback?.invoke(origin, false, remember)
        dialog.dismiss()
    }
}
