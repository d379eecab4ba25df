/*
 * Asks the server whether a newer build exists and reports one of three outcomes to the optional
 * view: an update with its details, no update, or a request error.
 */
package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.ext.toUrl
import com.calsavik.base.download.CommonObserver
import com.calsavik.ext.logVerbose
import org.json.JSONException
import org.json.JSONObject

class CheckUpdatePresenter(private val mView: CheckUpdateContract.View? = null) : CheckUpdateContract.Presenter {
    override fun checkUpdate() {
        SharkApiImpl().requestNovelWhiteList(object : CommonObserver(CommonObserver.typeString) {
            override fun onSuccess(retString: String) {
                try {
                    logVerbose(this, "result:\n$retString")
                    val obj = JSONObject(retString)
                    // Every field is read before code is checked, so a reply missing any of them
                    // lands in the JSONException branch and reports no update.
                    val code = obj.getInt("code")
                    val data = obj.getJSONObject("data")
                    val state = data.getInt("state")
                    val packageUrl = data.getString("packageUrl").toUrl()
                    val versionName = data.getString("version")
                    val content = data.getString("content")
                    // For example, state 1 with code 10000 gives showUpdate(true, ...), while any
                    // other state gives a non-forced update.
                    val forceUpdate = state == 1
                    if (code != 10000) { // no update
                        mView?.onNoUpdate()
                    } else {
                        mView?.showUpdate(forceUpdate, versionName, packageUrl, content)
                    }
                } catch (e: JSONException) {
                    // Malformed JSON is treated as no update rather than as an error.
                    mView?.onNoUpdate()
                }
            }

            override fun onFailure(status: String, msg: String) {
                logVerbose(this, "onError:\n$msg")
                mView?.onError(status, msg)
            }
        })
    }
}
