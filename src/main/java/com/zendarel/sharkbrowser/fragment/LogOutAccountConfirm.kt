/*
 * Final confirmation screen of the account log-out flow. It shows the stored user's icon and wires
 * the back, confirm and cancel controls. Confirm runs logOutUserInfo in a coroutine on this
 * fragment's own main scope, which sends the stored unionId to AppApi. Only when the result code
 * equals "10000" does it revoke the QQ and WEIXIN authorizations, clear SettingsManager.userData
 * and finish the activity. Exceptions thrown in that coroutine reach LogOutExceptionHandler and
 * are only logged.
 */
package com.zendarel.sharkbrowser.fragment

import android.widget.ImageView
import android.widget.TextView

import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.api.AppApi
import com.zendarel.sharkbrowser.ext.loadImage
import com.zendarel.sharkbrowser.ext.popBackStackImmediate
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.SettingsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import com.calsavik.ext.logTagged

/**
 * Delegating to MainScope gives launch a SupervisorJob and Dispatchers.Main, so coroutine bodies
 * here run on the UI thread and may touch views and show toasts.
 */
class LogOutAccountConfirm : BaseFragment(), CoroutineScope by MainScope() {
    override fun initFragment() {

        this.requireView().findViewById<ImageView>(R.id.ulc_back).setOnClickListener {
            this@LogOutAccountConfirm.removeFragmentFromActivity()
        }


        this.requireView().findViewById<TextView>(R.id.logOutAccount_confirm).setOnClickListener {
          logOutUserInfo()
        }
        this.requireView().findViewById<TextView>(R.id.logOutAccount_cancel).setOnClickListener {
            this.popBackStackImmediate(LogOutAccountWitthAgreementFragment::class.java.simpleName)
        }
        val userInfo = SettingsManager.userData

        // With null userData the icon view keeps its layout default.
        userInfo?.let {
            val mHeaderIcon = this.requireView().findViewById<ImageView>(R.id.headerIcon)

            mHeaderIcon.loadImage(it.iconUrl, true)
        }

    }

    fun logOutUserInfo() {
        // GlobalScope.coroutineContext is empty, so the job and dispatcher still come from
        // MainScope. An exception from the request ends the coroutine and goes to the handler.
        launch(LogOutExceptionHandler() + GlobalScope.coroutineContext){

            // With no stored user, the coroutine returns before any request is sent.
            val userInfo = SettingsManager.userData?:return@launch
            val result = AppApi.logOutUserInfo(userInfo.unionId)
            logTagged("logOutUserInfo success",result.toString())
            // The code is compared as text, so a null code becomes "null" and counts as failure.
            // On failure the toast shows and userData stays set.
            if (result.code.toString()!="10000"){
                activity?.showToast("注销失败，请重试")
                return@launch
            }

            //退出QQ账号
            UMShareAPI.get(activity).deleteOauth(activity,SHARE_MEDIA.QQ,null)
            //退出微信账号
            UMShareAPI.get(activity).deleteOauth(activity,SHARE_MEDIA.WEIXIN,null)

            // Reached only after a matching code and both revocations, so a failed request leaves
            // the local user data intact.
            SettingsManager.userData = null
            // The profile screen closes first: once popped, this fragment has no activity.
            activity?.finish()
            // Passes the agreement fragment's simple class name, the same value the cancel button
            // uses.
            this@LogOutAccountConfirm.popBackStackImmediate(LogOutAccountWitthAgreementFragment::class.java.simpleName)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    override fun setLayoutId() = R.layout.fragment_user_logout_confirm

}
