/*
 * Holds the app's shared OkHttp clients and the interceptors they use. The general client is built
 * lazily on the first read of mOkHttpClient. It has a disk cache, a host-rewriting step, and a
 * cache policy that switches on network availability. Download clients add a network interceptor
 * that wraps each response body in ProgressResponseBody, so a listener sees download progress.
 * Every client uses 20-second connect, read and write timeouts and retries on connection failure.
 */
package com.calsavik.base.download

import com.calsavik.base.BaseAppliaction
import com.calsavik.base.download.progress.DownloadProgressListener
import com.calsavik.base.download.progress.ProgressResponseBody
import com.calsavik.ext.ContextUtils
import com.calsavik.ext.logTagged
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.File
import java.util.concurrent.TimeUnit

object OkHttp3Util{

    //创建OkHttpClient，设置超时时间之类的一些配置
    var mOkHttpClient: OkHttpClient? = null
    get(){
    // The first read builds and stores the client, and later reads return that same instance, so
    // the cache directory and interceptors stay fixed after that.
    if (field == null){
        //指定缓存路径,缓存大小30Mb
        val cacheFile = File(BaseAppliaction.getInstance().cacheDir, "sharkBrowserCache")
        // 1024 * 1024 * 30 = 31,457,280 bytes is the most the cache keeps on disk before OkHttp
        // evicts entries.
        val cache = Cache(cacheFile, 1024 * 1024 * 30)
        // Application interceptors run in the order they are added. The URL is therefore rewritten
        // before CacheInterceptor sets the cache policy, and the URL that CacheInterceptor logs is
        // the rewritten one.
        field =  OkHttpClient.Builder().cache(cache)
            .addInterceptor(ServerRedirectInterceptor())
            .addInterceptor(CacheInterceptor())
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
        return  field
    }

    /**
     * 文件下载OkhttpClient,添加
     * 下载拦截器
     * @param downloadProgressListener
     */
    private var mDownloadOkHttpClient: OkHttpClient? = null
    /**
     * The first call builds and stores a client. Later calls derive a new one from it, with the
     * stored client's DownloadInterceptor swapped for one of their own listener.
     */
    fun getDownloadOkHttpClient(downloadProgressListener: DownloadProgressListener): OkHttpClient{
        if (mDownloadOkHttpClient != null) {
            // newBuilder shares the stored client's connection pool and dispatcher; removing the
            // copied DownloadInterceptor leaves exactly one, so progress goes only to this
            // caller's listener.
            return mDownloadOkHttpClient !!.newBuilder()
                .apply { networkInterceptors().removeAll { it is DownloadInterceptor } }
                .addNetworkInterceptor(DownloadInterceptor(downloadProgressListener))
                .connectTimeout(20,  TimeUnit.SECONDS)
                .readTimeout(20,  TimeUnit.SECONDS)
                .writeTimeout(20,  TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        } else {
            mDownloadOkHttpClient  = OkHttpClient.Builder()
                .addNetworkInterceptor(DownloadInterceptor(downloadProgressListener))
                .connectTimeout(20,  TimeUnit.SECONDS)
                .readTimeout(20,  TimeUnit.SECONDS)
                .writeTimeout(20,  TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
        return mDownloadOkHttpClient !!
    }



    /**
     * 响应拦截器
     * 无网络时，使用缓存。有网络时重新获取数据
     */
    class CacheInterceptor:Interceptor{
        override fun intercept(chain: Interceptor.Chain):Response {

            // The network check runs on every request, so the same client serves from cache while
            // offline and from the server once back online.
            val isNet = ContextUtils.netAvailable(BaseAppliaction.getInstance())
            var request = chain.request()
            if (!isNet) {
                // FORCE_CACHE never touches the network; when no usable cached copy exists, OkHttp
                // answers with a synthetic 504 response.
                request = request.newBuilder()
                    .cacheControl(CacheControl.FORCE_CACHE)
                    .build()
            } else {
                // FORCE_NETWORK skips reading from the cache, so online requests always reach the
                // server.
                request = request.newBuilder()
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build()
            }
            val response = chain.proceed(request)
            logTagged("REQUESTURL",  request.url.toString())
            return if (isNet) {
                val cacheControl = request.cacheControl.toString()
              response
                        .newBuilder()
                        .header("Cache-Control", cacheControl)
                        .removeHeader("Pragma")
                        .build()
            } else {
               // 60 * 60 * 24 * 28 = 2,419,200 seconds, so the returned response accepts a copy up
               // to 28 days stale.
               response.newBuilder()
                        .header("Cache-Control", "public, only-if-cached, max-stale="+ 60 * 60 * 24 * 28)
                        .removeHeader("Pragma")
                        .build()
            }

        }
    }

    /**
     * With the system property "sharkbrowser.server" set (for example http://127.0.0.1:8091), requests
     * to the app's own servers and the suggestion services go to the replacement server in
     * stubs/server as /<host>/<path>. Unset, the code's own addresses stand. The download engine's
     * connections (DownloadManager) take the same rewrite through redirect.
     */
    class ServerRedirectInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // Every request passes through redirect; only hosts in the set change.
            return chain.proceed(chain.request().newBuilder().url(redirect(chain.request().url)).build())
        }

        companion object {
            private val hosts = setOf("api.browser-backend.example", "api.browser.example", "api.download.example",
                "api.news-feed.example", "api.site-recommend.example", "api.app-update.example", "www.log-report.example",
                "app.example", "suggestion.baidu.com", "api.sugg.sogou.com", "sugs.m.sm.cn", "m.so.com",
                "aip.baidubce.com")

            /** The address on the replacement server for one of those hosts; any other address as it is. */
            fun redirect(url: HttpUrl): HttpUrl {
                // The property is read on every call, so setting or clearing it takes effect on
                // the next request; a value that does not parse as an HTTP URL leaves addresses
                // unchanged.
                val server = System.getProperty("sharkbrowser.server")?.toHttpUrlOrNull()
                if (server == null || url.host !in hosts) return url
                return server.newBuilder().encodedPath("/" + url.host + url.encodedPath).encodedQuery(url.encodedQuery).build()
            }
        }
    }

    //下载拦截器
    class DownloadInterceptor(private val progressListener: DownloadProgressListener):Interceptor{
        /**
         * As a network interceptor it runs for every network exchange, redirect hops included, and
         * wraps each body it sees; the !! throws if a response has no body.
         */
        override  fun intercept( chain: Interceptor.Chain ): Response {
            //拦截
            val originalResponse = chain!!.proceed(chain.request())
            //包装响应体并返回
            return originalResponse.newBuilder()
                .body(
                    ProgressResponseBody(
                        originalResponse.body!!,progressListener
                    )
                )
                .build()
        }
    }
}
