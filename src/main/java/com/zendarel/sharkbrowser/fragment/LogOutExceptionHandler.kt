/*
 * Coroutine exception handler for the log-out request. It only logs the exception message under
 * the "logOutUserInfo error" tag, so a null message is logged as "null".
 */
package com.zendarel.sharkbrowser.fragment


import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import com.calsavik.ext.logTagged

class LogOutExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

            override fun handleException(context: CoroutineContext, exception: Throwable) {
                logTagged("logOutUserInfo error",exception.message.toString())
            }

}
