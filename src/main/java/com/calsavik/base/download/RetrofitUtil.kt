/*
 * Builds the Retrofit instances for API calls and for file downloads, both returning RxJava 2
 * types. API calls use Gson and the shared OkHttp client. Downloads use a progress-reporting
 * client and no converter, so their services receive raw ResponseBody.
 */
package com.calsavik.base.download

import com.calsavik.base.download.progress.DownloadProgressListener
import com.calsavik.base.util.GsonHolder
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitUtil{

    private var mRetrofit: Retrofit? = null

    // 支持RxJava call

    //设置返回的Json格式形式，设置okhttp
    fun getRetrofit(url:String=""): Retrofit {
        // Only the first call's url is used, and later url arguments are ignored; the default ""
        // makes Retrofit reject the base URL, so the first call must pass a real one.
        if (mRetrofit == null) {
            mRetrofit = Retrofit.Builder()
                .baseUrl(url)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GsonHolder.gson))
                .client(OkHttp3Util.mOkHttpClient)
                .build()
        }
        return mRetrofit!!
    }

    //下载时使用
    private var mDownloadRetrofit: Retrofit? = null
    //专门下载文件的Retrofit
    fun getDownloadRetrofit(url:String,downloadProgressListener: DownloadProgressListener): Retrofit{
        if (mDownloadRetrofit == null){
            mDownloadRetrofit = Retrofit.Builder()
                .baseUrl(url)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(OkHttp3Util.getDownloadOkHttpClient(downloadProgressListener))
                .build()
        } else {
            // Later calls get a fresh instance built with their url and listener, while the stored
            // instance keeps the first call's.
            return mDownloadRetrofit!!.newBuilder()
                .baseUrl(url)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(OkHttp3Util.getDownloadOkHttpClient(downloadProgressListener))
                .build()
        }
        return mDownloadRetrofit !!
    }
}
