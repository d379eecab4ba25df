/*
 * Creates the app's Retrofit API services against one fixed base URL and supplies helpers that
 * subscribe RxJava observables with work on the IO scheduler. Callers build a request through
 * api() or download(), then hand the resulting Observable and an Observer to one of the observe
 * helpers. observeData delivers results on the Android main thread, while both file helpers
 * deliver them on an IO thread. observeFileWithRetry adds a bounded retry on IOException before an
 * error reaches the observer. The @JvmName functions expose each extension to Java as a static
 * call.
 */
package com.zendarel.sharkbrowser.ext

import com.zendarel.sharkbrowser.api.Biz
import com.zendarel.sharkbrowser.api.AppApiService
import com.calsavik.base.download.progress.DownloadProgressListener
import com.calsavik.base.download.RetrofitUtil
import com.calsavik.ext.logTagged
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * APP，可直接请求的API
 */
fun Biz.api(): AppApiService =
    RetrofitUtil.getRetrofit("http://api.browser.example/").create(AppApiService::class.java)


/**
 * 返回 response 的 Observable 扩展函数
 */
fun Observable<Response<ResponseBody>>.observeFile(observer: Observer<Response<ResponseBody>>) {
    // Both schedulers are IO, so the observer runs off the main thread and must not touch views
    // directly.
    subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(observer)
}


/**
 * 返回 response 的 Observable 扩展函数
 */
fun Observable<Response<ResponseBody>>.observeFileWithRetry(observer: Observer<Response<ResponseBody>>) {
    // retryWhen resubscribes each time the returned source emits, and passes the error on to the
    // observer when it errors instead.
    retryWhen(object : Function<Observable<Throwable>, ObservableSource<*>> {
        //重试次数
        internal var count = 0

        // The counter lives on this object, so it counts failures across all retries. Trace: first
        // IOException gives count 1, retry after 2 s; second gives 2, retry; third gives 3, which
        // fails the check, so at most two retries and three attempts.
        override fun apply(throwableObservable: Observable<Throwable>): ObservableSource<*> {
            return throwableObservable.flatMap(object : Function<Throwable, ObservableSource<*>> {
                override fun apply(throwable: Throwable): ObservableSource<*> {
                    logTagged("--observeFileWithRetry-", "throwable"+throwable.message)
                    // Any error that is not an IOException skips retrying and is passed on at
                    // once.
                    if (throwable is IOException) {
                        if (++count < 3) {
                            logTagged("--observeFileWithRetry-", "第"+count+"次重试")
                            //重试间隔2秒
                            return Observable.just(1).delay(2, TimeUnit.SECONDS)
                        }
                    }
                     logTagged("--observeFileWithRetry-", "throwable"+throwable.message)
                    return Observable.error<Throwable>(throwable)
                }
            })
        }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(observer)
}


/**
 * Same base URL as api(), but the Retrofit comes from getDownloadRetrofit, which receives the
 * progress listener.
 */
fun Biz.download(downloadProgressListener: DownloadProgressListener): AppApiService =
    RetrofitUtil.getDownloadRetrofit("http://api.browser.example/" ,downloadProgressListener).create(AppApiService::class.java)






/**
 * 返回 body 的 Observable 扩展函数
 */
fun Observable<ResponseBody>.observeData(observer: Observer<ResponseBody>) {
    // Results arrive on the main thread, so the observer may update UI.
    subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(observer)
}

@JvmName("apiOf")
fun api(biz: Biz): AppApiService = biz.api()

@JvmName("downloadOf")
fun download(biz: Biz, downloadProgressListener: DownloadProgressListener): AppApiService = biz.download(downloadProgressListener)

@JvmName("observeFileOf")
fun observeFile(observable: Observable<Response<ResponseBody>>, observer: Observer<Response<ResponseBody>>) =
    observable.observeFile(observer)

@JvmName("observeFileWithRetryOf")
fun observeFileWithRetry(observable: Observable<Response<ResponseBody>>, observer: Observer<Response<ResponseBody>>) =
    observable.observeFileWithRetry(observer)

@JvmName("observeDataOf")
fun observeData(observable: Observable<ResponseBody>, observer: Observer<ResponseBody>) = observable.observeData(observer)
