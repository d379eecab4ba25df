/*
 * Declares the view callbacks and the presenter entry point for sending a request body to a given
 * URL.
 */
package com.zendarel.sharkbrowser.presenter

import okhttp3.RequestBody

/**
 * 操作浏览器数据
 */
class BrowserDataOperateContract {

    interface View {
        fun showLoading()
        fun showError(status: String, msg: String)
        fun onOperateSuccess()
    }

    interface Presenter {
        fun operateBrowserData(url: String, data: RequestBody)
    }
}
