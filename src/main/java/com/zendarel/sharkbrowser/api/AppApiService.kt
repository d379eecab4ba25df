/*
 * Declares the Retrofit endpoints the app calls, in two styles. Most methods return an RxJava
 * Observable that does nothing until subscribed. Suspend methods return a parsed CodeMsgRet, a raw
 * ResponseBody or a Response wrapper from inside a coroutine. Paths written with a scheme go
 * straight to that host; the rest resolve against the base URL of the Retrofit instance that
 * creates the service. Methods with a bare @GET or @POST take their whole address from a @Url
 * argument, and the streaming download group pairs that with optional Range and extra headers.
 */
package com.zendarel.sharkbrowser.api

import com.calsavik.data.CodeMsgRet
import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface AppApiService {

    /**
     * 获取首页新闻数据
     * @param cateId 类型
     * @param osVersion 系统版本号
     */
    @GET("http://api.news-feed.example/news/v6/home/1271984698/list")
    fun getNewsList(@Query("cateId")  cateId: String,
                    @Query("clientid")  clientId: String,
                    @Query("index")  index: Int,
                    @Query("size")  size: Int,
                    @Query("idenid")  idenId: String,
                    @Query("startkey")  startKey: String,
                    @Query("newkey")  newKey: String,
                    @Query("idx")  idx: Int,
                    @Query("osversion")  osVersion: String,
                    @Query("city")  city: String,
                    @Query("contentType")  contentType: Int,
                    @Query("connectionType")  connectionType: Int,
                    @Query("operatorType")  operatorType: Int,
                    @Query("vendor")  vendor: String,
                    @Query("model")  model: String,
                    @Query("screenWidth")  screenWidth: Int,
                    @Query("screenHeight")  screenHeight: Int,
                    @Query("coordinateType")  coordinateType: Int,
                    @Query("longitude")  longitude: Float,
                    @Query("latitude")  latitude: Float,
                    @Query("package")  packageName: String,
                    @Query("qid")  qid: String,
                    @Query("v")  v: String,
                    @Query("passback")  passback: String
    ): Observable<ResponseBody>

    /**
     * 获取搜索引擎联想列表
     * @param wd 搜索的词
     */
    @GET("http://sugs.m.sm.cn/api")
    fun getSuggestion(@Query("vd") vd: String, @Query("wd") wd: String, @Query("src") src: String): Observable<ResponseBody>

    /**
     * 插件数据
     */
    @GET("http://api.browser-backend.example/browser/666666666/plugin/list")
    fun getPluginList(@Query("package") packageName: String, @Query("qid") qid: String,
                      @Query("v") v: String, @Query("pageindex") pageIndex: Int, @Query("pagesize") pageSize: Int): Observable<ResponseBody>

    /**
     * 视频数据
     */
    @GET("baisi/video/index.html")
    fun getVideoList(@Query("clientid") clientId: String,
                     @Query("rownum")rowNum: Long,
                     @Query("pageIndex") pageIndex: Int, @Query("pagesize") pageSize: Int,
                     @Query("package") packageName: String, @Query("v")v: String,
                     @Query("qid")qid: String): Observable<ResponseBody>

    /**
     * 网址大全列表
     */
    @GET("v3/website/new/666666666/list")
    fun getWebsiteList(@Query("devicetype") deviceType: Int, @Query("categoryid") categoryId: Int,
                       @Query("appid") appId: String, @Query("pagesize") pageSize: Int,
                       @Query("package") packageName: String, @Query("v") v: String,
                       @Query("qid") qid: String): Observable<ResponseBody>

    /**
     * 推荐感兴趣
     */
    @GET("android/websitecommend/list.html")
    fun getWebsiteCommend(@Query("v") v: String,
                          @Query("package") packageName: String, @Query("qid") qid: String,
                          @Query("ctype") ctype: Int): Observable<ResponseBody>


    /**
     * 检查应用更新
     */
    @GET("http://api.app-update.example/android/updateapp/{channelName}/2/{versionCode}")
    @Headers("Cache-Control: no-cache")
    fun getAppUpdate(@Path("versionCode") v1: Int, @Path("channelName") v2: String): Observable<ResponseBody>

    /**
     * 浏览器配置参数
     */
    @GET("AndroidApp/ConfigParam.html")
    fun getConfigParam(@Query("package") packageName: String,
                       @Query("v") v: String, @Query("qid") qid: String): Observable<ResponseBody>

    /**
     * 同步用户信息
     */
    @FormUrlEncoded
    @POST("browser/v4/users/666666666/synch")
    fun postUserSync(@Field("device") device: String,
                     @Header("unionid") unionid: String, @Field("snsid") snsId: String, @Field("snsplatform") snsPlatform: String,
                     @Field("nickname") nickName: String, @Field("photo") photo: String,
                     @Header("jguid")jguid: String, @Field("sex") sex: String, @Field("age") age: String): Observable<ResponseBody>

    /**
     * Shares its absolute URL and parameters with getAdBlockListRaw. This one lets the converter
     * parse the reply into CodeMsgRet, while the other keeps the undecoded body.
     */
    @GET("http://api.browser-backend.example/adblocker/666666666/list")
    suspend fun getAdBlockList(@Query("package") packageName: String, @Query("qid") qid: String,
                               @Query("v") v: String): CodeMsgRet

    /**
     * 注销账号
     */
    @POST("browser/v4/users/666666666/logout")
    suspend fun postLogOut(@Header("unionid") unionid: String): CodeMsgRet

    /**
     * 获取小说白名单列表（更新的网址列表）
     */
    @GET("novel/v2/666666666/whitelist")
    suspend fun getNovelWhiteList(@Query("v") v: String, @Query("ts") ts: String): CodeMsgRet

    /**
     * 获取默认城市的健康码
     */
    @GET("healthcode/666666666/default")
    suspend fun getHealthCode(@Query("package") packageName: String, @Query("v") v: String): CodeMsgRet

    /**
     * 获取指定城市的健康码
     */
    @GET("healthcode/666666666/city")
    suspend fun getCityHealthCode(@Query("name") name: String, @Query("package") packageName: String,
                                  @Query("v") v: String): CodeMsgRet

    /**
     * 获取推荐网址
     */
    @GET("http://api.site-recommend.example/v3/website/recommend/666666666/list")
    fun getRecommendList(@Query("devicetype") deviceType: Int, @Query("pagesize") pageSize: Int,
                         @Query("clientid") clientId: String, @Query("v") v: String): Observable<ResponseBody>

    /**
     * 获取云端收藏列表
     */
    @POST("browser/v4/bookmarks/666666666/list")
    suspend fun getBookmarkList(@Query("token") token: String, @Query("ts") ts: String,
                               @Query("clientid") clientId: String, @Query("v") v: String,
                               @Header("unionid") unionid: String): CodeMsgRet

    /**
     * 获取QQ用户信息
     */
    @GET("https://graph.qq.com/oauth2.0/me")
    @Headers("Cache-Control: no-cache")
    fun getQqUserInfo(@Query("access_token") accessToken: String,
                      @Query("unionid") unionid: String): Observable<ResponseBody>

    /**
     * 天气
     */
    @GET("weather/newindex.html")
    fun getWeather(): Observable<ResponseBody>

    /**
     * 搜索联想
     */
    @GET("http://api.sugg.sogou.com/su")
    fun getSogouSuggest(@Query("bid") bid: String, @Query("key") key: String, @Query("type") type: String,
                        @Query("fmt") fmt: String, @Query("ie") ie: String): Observable<ResponseBody>

    /** 获取新闻类型 */
    @GET("http://api.news-feed.example/newscategory/list/index.html")
    fun getNewsCategory(@Query("os") os: String,
                        @Query("os_version") osVersion: String,
                        @Query("device_model") deviceModel: String,
                        @Query("package") packageName: String,
                        @Query("v") v: String,
                        @Query("qid") qid: String): Observable<ResponseBody>

    /**
     * Relative path: the host comes from the Retrofit base URL, and location is the only
     * parameter, appended as ?location=...
     */
    @GET("weather/cindex.html")
    fun getCityIndex(@Query("location") location: String): Observable<ResponseBody>

    /**
     * The code and engine values are fixed in the annotation string, so this request takes no
     * arguments and every call sends the same query.
     */
    @GET("http://api.browser-backend.example/v3/hotwords/666666666/list?code=1011851a&engine=1")
    fun getHotwords(): Observable<ResponseBody>

    /**
     * Not form-encoded: token, ts, clientid and v travel in the query string and unionid as a
     * header. The RequestBody is written unchanged as the POST body, with its own media type.
     */
    @POST("browser/v4/bookmarks/666666666/synch")
    fun postBookmarkSync(@Query("token") token: String, @Query("ts") ts: String,
                                      @Query("clientid") clientId: String, @Query("v") v: String,
                                      @Header("unionid") unionid: String, @Body data: RequestBody): Observable<ResponseBody>

    @POST
    fun postBody(@Url url: String, @Body data: RequestBody): Observable<ResponseBody>

    /**
     * Same as postBody, but also attaches the unionid request header.
     */
    @POST
    fun postUrlWithUnionidBody(@Url url: String, @Header("unionid") unionid: String, @Body data: RequestBody): Observable<ResponseBody>

    @POST
    fun postUrlWithUnionid(@Url url: String, @Header("unionid") unionid: String): Observable<ResponseBody>

    /**
     * The path already holds a query string, so Retrofit appends v after it, giving
     * list?clientid=...&v=<version>.
     */
    @GET("v3/novel/bookstore/666666666/list?clientid=666666666")
    fun getBookstore(@Query("v") v: String): Observable<ResponseBody>

    /**
     * 获取百度搜索联想列表
     */
    @GET("http://suggestion.baidu.com/su")
    fun getBaiduSuggest(@Query("frame") frame: String, @Query("wd") wd: String): Observable<ResponseBody>

    /**
     * 分类列表数据
     */
    @GET("http://api.news-feed.example/news/category/v5/666666666/list")
    fun getCategoryList(@Query("v") v: String, @Query("clientid") clientId: String): Observable<ResponseBody>

    /**
     * All five values are plain query parameters; unlike getHotwords, none is fixed in the path.
     */
    @GET("v3/search/recommend/666666666/list")
    fun getSearchRecommend(@Query("clientid") clientId: String, @Query("ts") ts: String,
                           @Query("package") packageName: String, @Query("v") v: String, @Query("qid") qid: String): Observable<ResponseBody>


    /**
     * Uses GET, so every feedback field, including the reported url, is sent in the query string.
     * Retrofit percent-encodes each value, so a url containing & or ? stays one value.
     */
    @GET("http://api.browser-backend.example/browser/666666666/adfeedback/report")
    fun postAdFeedback(@Query("package") packageName: String,
                       @Query("v") v: String, @Query("url") url: String, @Query("osVersion") osVersion: String,
                       @Query("deviceType") deviceType: String): Observable<ResponseBody>

    /**
     * 获取广告拦截网站列表
     */
    @GET("adblocker/sitelist.html")
    fun getSiteList(@Query("package") packageName: String, @Query("v") v: String,
                    @Query("qid") qid: String): Observable<ResponseBody>

    /**
     * 获取栏目列表
     */
    @GET("section/list/666666666.html")
    fun getSectionList(@Query("package") packageName: String, @Query("v") v: String,
                    @Query("qid") qid: String): Observable<ResponseBody>

    /**
     * 获取阅读模式数据
     */
    @GET("http://api.browser-backend.example/v3/novel/readmode/666666666/list")
    fun getReadMode(@Query("clientid") clientId: String, @Query("v") v: String,
                    @Query("ts") ts: String, @Query("package") packageName: String, @Query("qid") qid: String): Observable<ResponseBody>

    /**
     * 上报日志
     */
    @POST("http://www.log-report.example:8888/bug/logReport/")
    @FormUrlEncoded
    fun postLogReport(@Field("device_type") deviceType: String,
                    @Field("app_id") appId: String, @Field("version") version: String,
                    @Field("os_version") osVersion: String, @Field("model_name") modelName: String,
                    @Field("error_level") errorLevel: String,
                      @Field("user_name") userName: String, @Field("log_detail") logDetail: String): Observable<ResponseBody>

    /**
     * Returns the body without conversion, so the caller reads the bytes itself; the request
     * itself matches getAdBlockList exactly.
     */
    @GET("http://api.browser-backend.example/adblocker/666666666/list")
    suspend fun getAdBlockListRaw(@Query("package") packageName: String, @Query("qid") qid: String,
                               @Query("v") v: String): ResponseBody

    /**
     * Relative path resolved against the base URL; clientid, package, v and qid are all query
     * values.
     */
    @GET("novel/bookshelf")
    fun getBookshelf(@Query("clientid") clientId: String, @Query("package") packageName: String, @Query("v") v: String,
                          @Query("qid") qid: String): Observable<ResponseBody>

    @GET
    @Streaming
    fun downloadFileObs(@Header(value = "Range") range: String?, @Url url: String?): Observable<Response<ResponseBody>>

    /**
     * Suspend variant whose extra headers come from the map, each entry becoming one request
     * header. It has no Range parameter, so a range would have to be placed in the map.
     */
    @GET
    @Streaming
    suspend fun downloadFileSuspend(@Url url: String?, @HeaderMap headers: Map<String, String>): Response<ResponseBody>

    /**
     * Simplest download form: only the url and no extra headers, with the body left unread for the
     * caller to stream.
     */
    @GET
    @Streaming
    suspend fun downloadFileRaw(@Url url: String?): Response<ResponseBody>

    /**
     * Combines the optional Range header with the header map. Retrofit places each value by its
     * annotation, so having the url last in the parameter list changes nothing.
     */
    @GET
    @Streaming
    fun downloadFile(@Header(value = "Range") range: String?, @HeaderMap headers: Map<String, String>, @Url url: String?): Observable<Response<ResponseBody>>


    /**
     * Absolute https address; caller and kw are the only query values.
     */
    @GET("https://m.so.com/suggest/mso")
    fun getSoSuggest(@Query("caller") caller: String, @Query("kw") kw: String): Observable<ResponseBody>
}
