/*
 * Declares the app's network requests as callbacks. Every method returns nothing and hands its
 * outcome to the observer passed last: a CommonObserver for ordinary requests and an
 * AbstractDownloadObserver for startDownload. Callers never receive a value directly and must
 * react inside the observer.
 */
package com.zendarel.sharkbrowser.api

import com.zendarel.sharkbrowser.constant.Enums
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.download.progress.AbstractDownloadObserver
import okhttp3.RequestBody

interface ApiRequests {

    fun requestSiteList(packageName: String, observer: CommonObserver)

    /**
     * rowNum is a Long while pageIndex and pageSize are Ints; the caller supplies all three paging
     * values.
     */
    fun requestVideoList(rowNum: Long, pageIndex: Int, pageSize: Int, observer: CommonObserver)

    fun requestAppConfig(observer: CommonObserver)

    /**
     * Location arrives both as a city name and as longitude and latitude floats, alongside the
     * category, paging and vendor values.
     */
    fun requestNewsList(cateId: String, index: Int, size: Int, city: String, clientId: String, contentType: Int,
                        vendor: String, longitude: Float, latitude: Float, passback: String, observer: CommonObserver)

    fun requestSuggestion(keyword: String, observer: CommonObserver)

    /**
     * 请求服务器，上传网址
     */
    fun requestUrlUpload(url: String, body: RequestBody, observer: CommonObserver)

    /**
     * 请求服务器，同步收藏
     */
    fun requestBookmarkUpload(token: String, time: String, bodyJson: RequestBody, observer: CommonObserver)

    /**
     * 获取云端收藏数据
     */
    fun requestBookmarks(token: String, time: String, observer: CommonObserver)

    /**
     * 上报日志
     */
    fun requestLogReport(deviceType: String, appId: String, version: String, osVersion: String,
                         modelName: String, errorLevel: String, userName: String, logDetail: String,
                         observer: CommonObserver)

    /**
     * 请求服务器，同步用户
     */
    fun requestUserSync(device: String, unionid: String, snsId: String, snsPlatform: String,
                        nickName: String, photo: String, jguid: String, sex: String, observer: CommonObserver)

    /**
     * 获取小说数据列表
     */
    fun requestNovelData(unionid: String, observer: CommonObserver)

    /**
     * 获取小说白名单列表
     */
    fun requestNovelWhiteList(observer: CommonObserver)

    /**
     * 获取城市天气
     */
    fun requestCityIndex(provinceAndCity: String, observer: CommonObserver)

    /**
     * 获取天气
     */
    fun requestWeather(observer: CommonObserver)

    /**
     * 搜索联想
     */
    fun requestSogouSuggest(observer: CommonObserver)

    /**
     * 获取新闻分类列表
     */
    fun requestNewsCategory(observer: CommonObserver)

    fun requestCategoryList(clientId: String, observer: CommonObserver)

    fun requestBookstore(observer: CommonObserver)

    fun requestHotwords(observer: CommonObserver)

    /**
     * Differs from requestSuggestion by taking a caller string rather than a keyword.
     */
    fun requestSuggestionCaller(caller: String, observer: CommonObserver)

    fun requestBookshelf(observer: CommonObserver)

    /**
     * Fetches one section by its string id, whereas requestSectionList takes no arguments.
     */
    fun requestSectionById(id: String, observer: CommonObserver)

    fun requestSectionList(observer: CommonObserver)

    fun requestSearchRecommend(observer: CommonObserver)

    fun requestAdFeedback(observer: CommonObserver)

    fun requestReadMode(observer: CommonObserver)

    fun requestQqUserInfo(observer: CommonObserver)

    fun requestPluginList(observer: CommonObserver)

    /**
     * The only method whose observer is an AbstractDownloadObserver; it takes a download type, a
     * numeric id, the source url and a target path.
     */
    fun startDownload(type: Enums.DownloadType, id: Long, url: String, path: String, observer: AbstractDownloadObserver)
}
