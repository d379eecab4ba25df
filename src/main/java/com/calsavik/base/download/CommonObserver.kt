/*
 * Reads each ResponseBody of an RxJava stream as text and routes it to onSuccess or onFailure,
 * following the format chosen at construction. Plain text fails only when it exactly equals an
 * ApiResultCode string. The three JSON envelopes are parsed with Gson and judged by their error or
 * code field. Raw text always succeeds. Stream errors go to onFailure with the default status and
 * are then logged.
 */
package com.calsavik.base.download

import com.calsavik.base.util.GsonHolder
import com.calsavik.data.ErrorStatusRet
import com.calsavik.data.CodeMsgRet
import com.calsavik.data.ReturnCodeRet
import com.calsavik.ext.logTagged
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import okhttp3.ResponseBody
import org.json.JSONException

/**
 * dataType should be one of the companion's values, read through its public getters because the
 * constants themselves are private; any other value matches no branch, so onNext does nothing and
 * never reads the body.
 */
abstract class CommonObserver constructor(private val dataType: Int = TYPE_STRING) : Observer<ResponseBody> {
    private  val TAG: String =CommonObserver::class.java.simpleName

    companion object{
        private const val TYPE_STRING = 101
        private const val TYPE_ERROR_STATUS_RET = 102
        private const val TYPE_CODE_MSG_RET = 103
        private const val TYPE_RETURN_CODE_RET = 104
        private const val TYPE_RAW = 105
        val typeString: Int
            get() = TYPE_STRING

        val typeErrorStatusRet: Int
            get() = TYPE_ERROR_STATUS_RET

        val typeCodeMsgRet: Int
            get() = TYPE_CODE_MSG_RET

        val typeReturnCodeRet: Int
            get() = TYPE_RETURN_CODE_RET

        val typeRaw: Int
            get() = TYPE_RAW
    }



    override fun onError(e: Throwable) {
        // onFailure is guarded so that an exception it throws is dropped and the error is still
        // logged; a null message arrives as the text "null".
        try {
            onFailure(msg = e.message.toString())
        } catch (e1: Exception) {
        }
        logTagged(TAG+"- interface error",e.message.toString())
    }

    override fun onComplete() {}
    override fun onSubscribe(d: Disposable) {}

    override fun onNext(data: ResponseBody) {
        var resultStr: String
        when {
            dataType == TYPE_STRING -> {
                // string() reads the whole body into memory and closes it, so each branch reads it
                // exactly once.
                resultStr = data.string()
                when {
                    // Only an exact match of the whole body against an ApiResultCode string is a
                    // failure, and that string becomes the status; onSuccess in the else branch
                    // runs outside any try, so a JSONException from it is not caught here.
                    resultStr == ApiResultCode.nullOrEmpty -> {
                        onFailure(ApiResultCode.nullOrEmpty,"Null or \"\"")
                        logTagged(TAG,"Null or \"\"")
                    }
                    resultStr == ApiResultCode.missingParams -> {
                        onFailure(ApiResultCode.missingParams,"missing params")
                        logTagged(TAG,"missing params")
                    }
                    resultStr == ApiResultCode.networkOutage -> {
                        onFailure(ApiResultCode.networkOutage,"network out age")
                        logTagged(TAG,"network out age")
                    }
                    resultStr == ApiResultCode.serverBusy -> {
                        onFailure(ApiResultCode.serverBusy,"server is busy")
                        logTagged(TAG,"server is busy")
                    }
                    resultStr == ApiResultCode.resourceNotFound -> {
                        onFailure(ApiResultCode.resourceNotFound,"server souce res not found")
                        logTagged(TAG,"server souce res not found")
                    }
                    resultStr == ApiResultCode.serverInterfaceError -> {
                        onFailure(ApiResultCode.serverInterfaceError,"server interface error")
                        logTagged(TAG,"server interface error")
                    }
                    else -> {
                        onSuccess(resultStr)
                        logTagged(TAG,resultStr)
                    }
                }
            }
            dataType == TYPE_ERROR_STATUS_RET -> {
                resultStr = data.string()
                try {
                    // If gson is null, or the text parses to null, the cast throws and the catch
                    // reports "-404"; because onSuccess runs inside the same try, an exception
                    // from it also becomes that "-404" failure.
                    val r = GsonHolder.gson?.fromJson(resultStr, ErrorStatusRet::class.java) as ErrorStatusRet
                    when {
                        // Any nonzero error fails, with the number as status and the status field
                        // as msg; for example, error 3 gives status "3". Only 0 succeeds, and it
                        // passes results on.
                        r.error != 0 -> {
                            onFailure(r.error.toString(),r.status)
                            logTagged(TAG,r.status)
                        }
                        else -> {
                            onSuccess(r.results)
                            logTagged(TAG,r.results)
                        }
                    }
                } catch (e: Exception) {
                    onFailure("-404","json exception")
                }
            }
            dataType == TYPE_CODE_MSG_RET -> {
                resultStr = data.string()
                try {
                    logTagged(TAG,"resultStr;;;;;$resultStr")
                    val r =  GsonHolder.gson?.fromJson(resultStr, CodeMsgRet::class.java) as CodeMsgRet
                    when {
                        // Only code 10000 means success; code 10001, for example, reaches
                        // onFailure as "10001" with msg.
                        r.code != 10000 -> {
                            onFailure(r.code.toString(),r.msg)
                            logTagged(TAG,r.msg)
                        }
                        else -> {
                            onSuccess(r.data)
                            logTagged(TAG,r.data)
                        }
                    }
                } catch (e: Exception) {
                    // Unlike the other JSON branches, this one passes the exception's own message
                    // instead of a fixed text.
                    onFailure("-404",e.message.toString())
                }
            }
            dataType == TYPE_RETURN_CODE_RET -> {
                resultStr = data.string()
                try {
                    val r = GsonHolder.gson?.fromJson(resultStr, ReturnCodeRet::class.java) as ReturnCodeRet
                    when {
                        // Uses the same success rule as the code envelope, but the success payload
                        // is categoryList.
                        r.returnCode != 10000 -> {
                            onFailure(r.returnCode.toString(),r.msg)
                            logTagged(TAG,r.msg)
                        }
                        else -> {
                            onSuccess(r.categoryList)
                            logTagged(TAG,r.categoryList)
                        }
                    }
                } catch (e: Exception) {
                    onFailure("-404","json exception")
                }
            }
            // No check is made: the full text always goes to onSuccess, and it is not logged.
            dataType == TYPE_RAW -> {
                resultStr = data.string()
                onSuccess(resultStr)
            }
        }
    }

    /**
     * Callers that omit status get "-100", as onError does; the parsing branches use "-404"
     * instead.
     */
    protected abstract fun onFailure(status: String = "-100", msg:String)

    @Throws(JSONException::class)
    protected abstract fun onSuccess(retString: String)


}
