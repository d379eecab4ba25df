package com.zendarel.sharkbrowser.presenter

import android.os.Build
import com.calsavik.base.download.CommonObserver
import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.data.UserData
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.json.JSONObject

/**
 * Signs the user in on the browser's server with the account that a platform sign-in returned,
 * and keeps the user with the message-service id and the sync key that the server hands back.
 */
class UserPresenter(private val mView: UserContract.View? = null) : UserContract.Presenter {

    /** [params] is the platform's answer (uid, unionid, name, iconurl, gender) and its "platform". */
    override fun loadUser(params: MutableMap<String, String>) {
        mView?.showLoading()
        val unionId = params["unionid"].orEmpty().ifEmpty { params["uid"].orEmpty() }
        val user = UserData(unionId, params["name"].orEmpty(), params["iconurl"].orEmpty())
        SharkApiImpl().requestUserSync(unionId, params["uid"].orEmpty(), params["platform"].orEmpty(), user.nickName,
            user.iconUrl, SettingsManager.getJGuid(), params["gender"].orEmpty(), "",
            object : CommonObserver(CommonObserver.typeCodeMsgRet) {
                override fun onSuccess(retString: String) {
                    // A malformed answer throws here and arrives as onFailure -404.
                    val answer = JSONObject(retString)
                    SettingsManager.put("key_jguid", answer.getString("jguid"))
                    SettingsManager.put("key_sync_key", answer.getString("synckey"))
                    SettingsManager.userData = user
                    mView?.hideLoading()
                    mView?.showUserData(user)
                }

                override fun onFailure(status: String, msg: String) {
                    mView?.hideLoading()
                    mView?.showError(status, msg)
                }
            })
    }

    /** The device form goes to the log report service under the user's id. */
    override fun submitForm(UID: String, GID: String, request: String, retcode: String, ram: String,
                            processor: String, device: String, apkversion: String) {
        SharkApiImpl().requestLogReport(device, GID, apkversion, Build.VERSION.RELEASE, Build.MODEL, retcode, UID,
            "request=$request&ram=$ram&processor=$processor", object : CommonObserver() {
                override fun onSuccess(retString: String) {}

                override fun onFailure(status: String, msg: String) {
                    mView?.showWarning(status, msg)
                }
            })
    }
}
