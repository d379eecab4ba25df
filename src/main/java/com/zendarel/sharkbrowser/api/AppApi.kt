/*
 * Wraps the Retrofit service for the app's backend and fills in the package name, version and
 * channel, so callers pass only request-specific values. Suspend methods return the parsed
 * CodeMsgRet or the Response directly. feedBackAdSite and synNovelData instead fire Observable
 * requests through observeData and handle the outcome in private callbacks. Both health-code
 * requests go through healthCodeOf, which turns a response into data or null.
 */
package com.zendarel.sharkbrowser.api

import android.os.Build
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.HealthCodeData
import com.zendarel.sharkbrowser.ext.getVersionCode
import com.zendarel.sharkbrowser.ext.getVersionName
import com.zendarel.sharkbrowser.ext.observeData
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.manager.ChannelHelper
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.download.RetrofitUtil
import com.calsavik.base.util.GsonHolder
import com.calsavik.data.CodeMsgRet
import com.calsavik.ext.logTagged
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * app接口
 */
object AppApi {

    /**
     * Built once, when the object is first touched. Annotation paths without a scheme resolve
     * against this base URL, while absolute ones in AppApiService bypass it.
     */
    private val service = RetrofitUtil.getRetrofit("http://api.browser-backend.example/").create(AppApiService::class.java)

    /**
     * These four values are read from SharkApp.instance during object initialization, so the
     * application instance must exist before AppApi is first used.
     */
    private val packageName: String = SharkApp.instance.packageName
    private val versionName = SharkApp.instance.getVersionName()
    private val versionCode = SharkApp.instance.getVersionCode()
    private val channelName = ChannelHelper.channel

    /**
     * 拉取广告拦截列表
     */
    suspend fun getCjxAdBlockLiabaryFileLink(observer: CommonObserver) {
        service.getAdBlockListRaw(packageName, channelName, versionName)
    }

    suspend fun getNovelWhiteList(): CodeMsgRet {
        val novelWhiteListTs =
            SettingsManager.getString("key_novel_white_list_ts")
        return service.getNovelWhiteList(versionName, novelWhiteListTs)
    }

    /**
     * 注销账号
     */
    suspend fun logOutUserInfo(unionid: String): CodeMsgRet = service.postLogOut(unionid)

    suspend fun getCjxAdBlockLiabaryFileLink2(): CodeMsgRet {
        return service.getAdBlockList(packageName, channelName, versionName)
    }

    suspend fun getRequestInfo(url: String): Response<ResponseBody> {
        return service.downloadFileRaw(url)
    }

    suspend fun getRequestInfo(url: String, headers: Map<String, String>): Response<ResponseBody> {
        return service.downloadFileSuspend(url, headers)
    }

    /**
     * 获取默认城市的健康码，失败时为 null
     */
    suspend fun requestHealthCode(): HealthCodeData? = healthCodeOf(service.getHealthCode(packageName, versionName))

    /**
     * 获取指定城市的健康码，服务端没有该城市时为 null
     */
    suspend fun requestCityHealthCode(name: String): HealthCodeData? =
        healthCodeOf(service.getCityHealthCode(name, packageName, versionName))

    /**
     * Only code 10000 counts as success, and its data string is parsed by Gson into
     * HealthCodeData. Any other code, or a missing Gson instance, yields null.
     */
    private fun healthCodeOf(ret: CodeMsgRet): HealthCodeData? =
        if (ret.code == 10000) GsonHolder.gson?.fromJson(ret.data, HealthCodeData::class.java) else null

    /**
     * 上传屏蔽广告网址
     */
    fun feedBackAdSite(url: String?) {
        // A null url ends the call before any request is built.
        url ?: return
        val release: String = Build.VERSION.RELEASE
        val model: String = Build.MODEL
        // Build.MODEL is sent as the deviceType parameter and the OS release as osVersion.
        observeData(service.postAdFeedback(packageName, versionName, url, release, model), FeedBackCallback())
    }

    fun synNovelData(token: String, time: String, unionid: String, data: RequestBody) {
        observeData(service.postBookmarkSync(token, time, "666666666", versionName, unionid, data),
            SynNovelCallback()
        )
    }

    suspend fun getCloudNovelData(token: String, time: String, unionid: String): CodeMsgRet {
        return service.getBookmarkList(token, time, "666666666", versionName, unionid)
    }

    private class FeedBackCallback : CommonObserver() {

        override fun onFailure(status: String, msg: String) {
            "feedBackAdSite".logTagged(msg)
        }

        /**
         * Only a successful feedback shows a toast; a failure is just logged.
         */
        override fun onSuccess(retString: String) {
            SharkApp.instance.showToast("反馈成功")
            "feedBackAdSite".logTagged(retString)
        }
    }

    private class SynNovelCallback : CommonObserver() {

        override fun onFailure(status: String, msg: String) {
            "synNovelData".logTagged(msg)
        }

        override fun onSuccess(retString: String) {
            "synNovelData".logTagged(retString)
        }
    }
}
