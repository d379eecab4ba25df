@file:JvmName("CoroutineKt")

package com.calsavik.ext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.AbstractCoroutineContextElement

/**
 * 快捷的创建一个IO Scope
 */
fun IOScope() = CoroutineScope(Dispatchers.IO + SupervisorJob())

/**
 * 安全开启协程，会在Scope中捕获异常
 * @param init CoroutineCallback.() -> Unit
 * @return Job
 */
fun CoroutineScope.safeLaunch(init: CoroutineCallback.() -> Unit): Job {
    val callback = CoroutineCallback().apply(init)
    // GlobalScope.coroutineContext is empty, so the job and dispatcher come from the receiver
    // scope. The handler only sees exceptions when the parent is a SupervisorJob, as in IOScope,
    // or there is no parent.
    return launch(object: CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            callback.onError(exception)
        }
    } + GlobalScope.coroutineContext) {
        callback.block()
    }
}

/**
 * 延迟开启协程
 *
 * 请注意此延迟为非阻塞延迟，代码块的执行时间为 延时时间+代码块执行时间
 * @param timeMills Long
 * @param init CoroutineCallback.() -> Unit
 * @return Job
 */
fun CoroutineScope.delayLaunch(timeMills: Long, init: CoroutineCallback.() -> Unit): Job {
    // Zero is accepted and runs the block without waiting. The check throws before any coroutine
    // starts.
    if(timeMills < 0)
        throw IllegalStateException("timeMills must be positive")
    val callback = CoroutineCallback().apply(init)
    return launch(object: CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            callback.onError(exception)
        }
    } + GlobalScope.coroutineContext) {
        // Cancellation during the delay skips the block and does not call onError.
        delay(timeMills)
        callback.block()
    }
}

/**
 * 切换到 IO 调度器执行一个空代码块后返回，参数 wait 未被使用
 * @param wait Boolean
 */
suspend fun Any.coroutineWait(wait: Boolean) = withContext(Dispatchers.IO) {}

fun Any.empty() {}

/**
 * What safeLaunch and delayLaunch run: block, and onError for an exception it throws.
 */
class CoroutineCallback {
    var block: suspend () -> Unit = {}
    var onError: (Throwable) -> Unit = {}
}
