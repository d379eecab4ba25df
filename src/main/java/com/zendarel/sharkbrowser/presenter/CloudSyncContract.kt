package com.zendarel.sharkbrowser.presenter

import okhttp3.RequestBody

/**
 * 云同步
 */
class CloudSyncContract {
    /**
     * Callbacks for one cloud-sync upload: loading, then either success or error.
     */
    interface View {
        fun showLoading()
        fun showError(status: String, msg: String)
        fun onUploadSuccess()
    }
    interface Presenter {
        fun uploadBrowserData(uid: String, token: String, data: RequestBody)
    }
}
