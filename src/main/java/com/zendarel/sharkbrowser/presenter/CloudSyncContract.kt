/*
 * Declares start, failure and success callbacks for a cloud sync, and an upload taking uid, token
 * and request body.
 */
package com.zendarel.sharkbrowser.presenter

import okhttp3.RequestBody

/**
 * 云同步
 */
class CloudSyncContract {
    interface View {
        fun syncCloudDataStart()
        fun syncCloudDataFail(status: String, msg: String)
        fun syncCloudDataSuccess()
    }
    interface Presenter {
        fun uploadBrowserData(uid: String, token: String, data: RequestBody)
    }
}
