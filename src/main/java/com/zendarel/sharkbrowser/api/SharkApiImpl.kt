/*
 * Implements the ApiRequests and Biz interfaces by turning each request method into one call on
 * the object returned by api(this), with fixed values and companion fields filled in, then handing
 * the result to observeData with the caller's CommonObserver. Most methods pass their own
 * arguments through unchanged. File downloads take a separate path. startDownload builds range and
 * header values and subscribes a DownloadResultObserver through observeFile. It also links that
 * observer to a DownloadProgressListener through a shared BooleanRef, so the result handler knows
 * whether the progress stream reported completion.
 */
package com.zendarel.sharkbrowser.api

import android.os.Build
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.constant.Enums
import com.zendarel.sharkbrowser.ext.api
import com.zendarel.sharkbrowser.ext.download
import com.zendarel.sharkbrowser.ext.getVersionCode
import com.zendarel.sharkbrowser.ext.getVersionName
import com.zendarel.sharkbrowser.ext.observeData
import com.zendarel.sharkbrowser.ext.observeFile
import com.zendarel.sharkbrowser.ext.writeToFile
import com.calsavik.ext.screenHeight
import com.calsavik.ext.screenWidth
import com.zendarel.sharkbrowser.manager.ChannelHelper
import com.zendarel.sharkbrowser.manager.DeviceInfo
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.base.download.CommonFileObserver
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.download.progress.AbstractDownloadObserver
import com.calsavik.ext.logTagged
import java.io.File
import kotlin.jvm.internal.Ref
import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * Holds no instance state; every method reads only its arguments and the companion values, so one
 * instance can serve any number of calls.
 */
class SharkApiImpl : ApiRequests, Biz {

    /**
     * These values are evaluated once, when the companion is first used, so SharkApp.instance,
     * ChannelHelper and SettingsManager must be ready before any request runs. Values read here,
     * including the four key fields, stay fixed for the process even if settings change later.
     */
    companion object {
        private val appChannel: String = ChannelHelper.channel
        private val appPackage: String = SharkApp.instance.packageName
        private val appVersion: String = SharkApp.instance.getVersionName()
        private val versionCode: Int = SharkApp.instance.getVersionCode()
        private val deviceId: String = ChannelHelper.channel
        private val osName: String = "Android"
        private val osVersion: String = Build.VERSION.RELEASE
        private val deviceModel: String = Build.MODEL
        private val deviceManufacturer: String = Build.MANUFACTURER
        private val baiduKey: String = SettingsManager.getBaiduKey()
        private val qihooKey: String = SettingsManager.getQihooKey()
        private val shenmaKey: String = SettingsManager.getShenmaKey()
        private val sougouKey: String = SettingsManager.getSougouKey()

        /**
         * Screen size is captured once at initialization, so a later rotation or resize is not
         * reflected in requests.
         */
        private val screenWidth: Int = SharkApp.instance.screenWidth()

        private val screenHeight: Int = SharkApp.instance.screenHeight()
    }

    /**
     * Maps the ten request arguments into a 24-argument positional getNewsList call, interleaved
     * with fixed constants and companion values. Connection and operator types come from
     * DeviceInfo on every call rather than being cached. Reordering any argument silently sends
     * values in the wrong slot.
     */
    override fun requestNewsList(
            cateid: String,
            index: Int,
            size: Int,
            startKey: String,
            newKey: String,
            idx: Int,
            city: String,
            lng: Float,
            lat: Float,
            passback: String,
            observer: CommonObserver
    ) = api(this).getNewsList(
            cateid,
            "666666666",
            index,
            size,
            appChannel,
            startKey,
            newKey,
            idx,
            osVersion,
            city,
            0,
            DeviceInfo.getConnectionType(),
            DeviceInfo.getOperatorType(),
            deviceManufacturer,
            deviceModel,
            screenWidth,
            screenHeight,
            3,
            lng,
            lat,
            appPackage,
            deviceId,
            appVersion,
            passback
    ).observeData(observer)

    /**
     * The osVersion parameter shadows the companion field of the same name, so the caller's value
     * is sent, not Build.VERSION.RELEASE.
     */
    override fun requestLogReport(deviceType: String, packageName: String, version: String,
                                 osVersion: String, modelName: String, errorLevel: String,
                                 userName: String, log: String, observer: CommonObserver)
            = api(this).postLogReport(
            deviceType, packageName, version, osVersion, modelName, errorLevel, userName, log)
            .observeData(observer)

    /**
     * The endpoint reached is decided by the api call in each body. The override names are fixed
     * by the interface, so read the call to know what data the observer receives.
     */
    override fun requestCityIndex(keyword: String, observer: CommonObserver) =
            api(this).getSogouSuggest(
                    qihooKey, keyword, "wap", "1", "utf8")
                    .observeData(observer)

    /**
     * The keyword goes out unchanged, paired with the baiduKey captured at initialization.
     */
    override fun requestSiteList(keyword: String, observer: CommonObserver)
            = api(this).getBaiduSuggest(baiduKey, keyword)
            .observeData(observer)

    override fun requestBookstore(observer: CommonObserver) =
            api(this).getWebsiteList(1, 24, "666666666",
                    100, appPackage, appVersion, deviceId)
                    .observeData(observer)

    override fun requestCategoryList(location: String, observer: CommonObserver)
            = api(this).getCityIndex(location)
            .observeData(observer)

    override fun requestSectionById(keyword: String, observer: CommonObserver) =
            api(this).getSoSuggest(sougouKey, keyword).observeData(observer)

    /**
     * Takes no arguments beyond the observer, so every call sends the same request.
     */
    override fun requestSearchRecommend(observer: CommonObserver)
            = api(this).getWeather()
            .observeData(observer)

    override fun requestAdFeedback(observer: CommonObserver)
            = api(this).getSectionList(appPackage, appVersion, deviceId)
            .observeData(observer)

    override fun requestReadMode(observer: CommonObserver)
            = api(this).getCategoryList(appVersion, "666666666")
            .observeData(observer)

    override fun requestQqUserInfo(observer: CommonObserver)
            = api(this).getConfigParam(appPackage, appVersion, deviceId)
            .observeData(observer)

    override fun requestPluginList(observer: CommonObserver)
            = api(this).getNewsCategory(osName, osVersion, deviceModel, appPackage,
            appVersion, deviceId)
            .observeData(observer)

    override fun requestSogouSuggest(observer: CommonObserver)
            = api(this).getHotwords().observeData(observer)

    override fun requestNewsCategory(observer: CommonObserver)
            = api(this).getRecommendList(15, 16, "666666666", appVersion)
            .observeData(observer)

    override fun requestWeather(observer: CommonObserver)
            = api(this).getBookshelf("666666666", appPackage, appVersion, deviceId)
            .observeData(observer)

    override fun requestHotwords(observer: CommonObserver)
            = api(this).getBookstore(appVersion)
            .observeData(observer)

    override fun requestSectionList(observer: CommonObserver)
            = api(this).getSiteList(appPackage, appVersion, deviceId)
            .observeData(observer)

    override fun requestNovelWhiteList(observer: CommonObserver)
            = api(this).getAppUpdate(versionCode, deviceId)
            .observeData(observer)

    /**
     * Unlike the companion fields, the user id is read from SettingsManager on each call, so a
     * login change takes effect on the next request.
     */
    override fun requestBookshelf(observer: CommonObserver)
            = api(this).getReadMode("666666666", appVersion, SettingsManager.getUserId(),
            appPackage, deviceId)
            .observeData(observer)

    /**
     * The caller's ts string is forwarded as-is between the fixed first argument and the companion
     * values.
     */
    override fun requestSuggestionCaller(ts: String, observer: CommonObserver)
            = api(this).getSearchRecommend("666666666", ts, appPackage, appVersion, deviceId)
            .observeData(observer)

    override fun requestNovelData(accessToken: String, observer: CommonObserver)
            = api(this).getQqUserInfo(accessToken, "1").observeData(observer)

    /**
     * Paging state lives entirely with the caller. lastId, rowNum and pageIndex are forwarded
     * unchanged in that order.
     */
    override fun requestVideoList(
            lastId: Long,
            rowNum: Int,
            pageIndex: Int,
            observer: CommonObserver
    ) = api(this).getVideoList(
            "666666666",
            lastId,
            rowNum,
            pageIndex,
            appPackage,
            appVersion,
            deviceId
    ).observeData(observer)

    override fun requestSuggestion(keyword: String, observer: CommonObserver) =
            api(this).getSuggestion(shenmaKey, keyword, "mso")
                    .observeData(observer)

    override fun startDownload(
        type: Enums.DownloadType,
        start: Long,
        url: String,
        path: String,
        downloadCallback: AbstractDownloadObserver
    ) {
        // The progress listener writes its latest done value into this flag and the result
        // observer reads it. Both must receive this same instance for completion to be detected.
        val finished = Ref.BooleanRef()

        val headers = mutableMapOf<String, String>().apply {
            // Only IMAG and FILE downloads get the no-referrer and fixed User-Agent headers; every
            // other type sends an empty header map.
            if (type == Enums.DownloadType.IMAG || type == Enums.DownloadType.FILE) {
                put("Referrer-Policy", "no-referrer")
                put(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; U; Android 4.4; en-us; Nexus 4 Build/JOP24G) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
                )
            }
        }

        val resultObserver = DownloadResultObserver(finished, path, downloadCallback)
        // The range value asks for the body from byte start onward. For example, start = 1024
        // gives "bytes=1024-", and start = 0 requests the whole file.
        download(this, DownloadProgressListener(downloadCallback, finished))
                .downloadFile("bytes=$start-", headers, url)
                .observeFile(resultObserver)
        // resultObserver is handed to the callback only after the download stream has been
        // subscribed through observeFile.
        downloadCallback.registerObserver(resultObserver)
    }

    override fun requestUserSync(
            unionId: String,
            snsId: String,
            snsPlatform: String,
            nickName: String,
            photo: String,
            jguid: String,
            sex: String,
            age: String,
            observer: CommonObserver
    ) {
        // The first argument is always the literal "3". The remaining eight strings pass through
        // in the order postUserSync expects.
        api(this)
            .postUserSync("3",unionId,snsId,snsPlatform,nickName,photo,jguid,sex,age)
            .observeData(observer)
    }


    /**
     * The target URL comes from the caller, so this call is not tied to one endpoint. The body is
     * sent alongside the unionId.
     */
    override fun requestBookmarkUpload(
            url: String,
            unionId: String,
            data: RequestBody,
            observer: CommonObserver
    ) = api(this)
            .postUrlWithUnionidBody(url, unionId, data)
            .observeData(observer)

    /**
     * Same as the upload above but without a unionId, posting the caller's body to the caller's
     * URL.
     */
    override fun requestUrlUpload(
            url: String,
            data: RequestBody,
            observer: CommonObserver
    ) = api(this)
            .postBody(url, data)
            .observeData(observer)

    /**
     * Besides companion values, a fixed trailing 22 is always sent.
     */
    override fun requestAppConfig(observer: CommonObserver) =
            api(this).getWebsiteCommend(appVersion, appPackage, deviceId, 22)
                    .observeData(observer)

    /**
     * Posts to a caller-supplied URL with only the unionId and no body.
     */
    override fun requestBookmarks(url: String, unionId: String, observer: CommonObserver) =
            api(this).postUrlWithUnionid(url, unionId)
                    .observeData(observer)

    /**
     * 文件下载：通过监听文件流下载回调的Step点进行分析处理
     */
    class DownloadProgressListener(
        private val observer: AbstractDownloadObserver,
        private val finished: Ref.BooleanRef
    ) : com.calsavik.base.download.progress.DownloadProgressListener {

        // Forwards each raw byte count straight to the download observer, without accumulating it
        // here.
        override fun onBytesRead(bytesRead: Long) {
            observer?.onBytesRead(bytesRead)
        }

        // Each update forwards progress and total, then overwrites the shared flag with done, so
        // the flag holds only the latest report. For example, a final call (5000, 5000, true)
        // leaves it true, while a stream that stops at (3000, 5000, false) leaves it false.
        override fun onProgress(progress: Long, total: Long, done: Boolean) {
            observer.onProgressUpdate(progress, total)
            finished.element = done
            logTagged("download", "$progress/$total")
        }
    }

    /**
     * Turns the stream's outcome into exactly one onFileReady or onError call on the download
     * callback.
     */
    class DownloadResultObserver(
        private val finished: Ref.BooleanRef,
        private val path: String,
        private val callback: AbstractDownloadObserver
    ) : CommonFileObserver() {
        /**
         * writeToFile runs first, and the flag is checked only when it returns true. A written
         * file whose progress never reported done still ends in onError("none data"). A null body
         * reports "server contact error" instead.
         */
        override fun onSuccess(data: ResponseBody?) {
            if (data != null) {
                if (data.writeToFile(path) && finished.element) callback.onFileReady(File(path))
                else callback.onError("none data")
            } else {
                callback.onError("server contact error")
            }
        }

        /**
         * Cancellation is reported through the same onError path as failures, so the callback
         * cannot tell them apart except by message.
         */
        override fun onCancel() {
            callback.onError("download cancelled")
        }

        /**
         * Only msg reaches the callback; the status string is dropped.
         */
        override fun onFailure(status: String, msg: String) {
            callback.onError(msg)
        }
    }

}
