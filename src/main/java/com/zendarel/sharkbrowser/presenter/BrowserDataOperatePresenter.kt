/*
 * Shows loading, then uploads the given body to the given URL through SharkApiImpl.
 */
package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.calsavik.base.download.CommonObserver
import okhttp3.RequestBody

class BrowserDataOperatePresenter(private val mView: BrowserDataOperateContract.View? = null) : BrowserDataOperateContract.Presenter {

    override fun operateBrowserData(url: String, data: RequestBody) {
        mView?.showLoading()
        SharkApiImpl().requestUrlUpload(url, data, object : CommonObserver() {
            // The response text is ignored; any success callback counts as a completed operation,
            // while failures forward status and message.
            override fun onSuccess(retString: String) {
                mView?.onOperateSuccess()
            }

            override fun onFailure(status: String, msg: String) {
                mView?.showError(status, msg)
            }
        })
    }
}
