/*
 * Process-wide event bus: post pushes an object to the current subscribers only, with no replay,
 * and observe filters the stream by class.
 */
package com.calsavik.base.util

import io.reactivex.Flowable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor

object RxBus {
    /**
     * toSerialized lets post be called from several threads at once.
     */
    private val mBus: FlowableProcessor<Any> = PublishProcessor.create<Any>().toSerialized()

    fun post(obj: Any) {
        // 将 Object 作为消息通知给此 Bus 上所有订阅者
        mBus.onNext(obj)
    }

    fun getBus(): Flowable<Any> = mBus

    fun <T> observe(tClass: Class<T>): Flowable<T> = mBus.ofType(tClass)

    fun hasSubscribers(): Boolean = mBus.hasSubscribers()
}
