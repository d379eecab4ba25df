/*
 * Turns an RxJava stream of Retrofit responses into callbacks for subclasses. A 2xx response
 * passes its possibly null body to onSuccess, while any other status or a stream error goes to
 * onFailure. onSubscribe keeps the Disposable so that cancel() can stop the stream before it calls
 * onCancel.
 */
package com.calsavik.base.download

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import okhttp3.ResponseBody
import retrofit2.Response

abstract class CommonFileObserver: Observer<Response<ResponseBody>> {
    private val TAG= CommonFileObserver::class.java.simpleName
    private var disposable: Disposable? = null

    override fun onNext(data: Response<ResponseBody>) {
        if(data.isSuccessful){//服务器成功返回数据
            onSuccess(data.body())
        }else{
            // A 404, for example, reaches onFailure as status "404", with the HTTP reason phrase
            // as msg.
            val errorCode: String = data.code().toString()
            val errorBody = data.message()
            onFailure(errorCode,errorBody)
        }
    }

    override fun onError(e: Throwable) {
        onFailure(msg = e.message.toString())
    }

    override fun onComplete() {
    }

    override fun onSubscribe(d: Disposable) {
        disposable = d
    }

    /**
     * 取消
     */
    fun cancel() {
        disposable?.dispose()
        onCancel()
    }

    protected abstract fun onFailure(status: String = "-100", msg:String)

    protected abstract fun onSuccess(body: ResponseBody?)

    protected abstract fun onCancel()
}
