package com.zendarel.sharkbrowser.service

import android.content.Context

import com.baidu.location.LocationClientOption
import com.baidu.location.b
import com.baidu.location.e

/**
 * 定位帮助类
 */
object LocationHelper {

    /**
     * Stays null until initialize runs, so register, unregister, start and stop do nothing before
     * that.
     */
    private var locationClient: e? = null
    private var clientOption: LocationClientOption? = null

    // 定位参数，首次使用时创建
    private val option: LocationClientOption
        get() {
            // Built once and then reused; every later read returns the same instance.
            if (clientOption == null) {
                clientOption = LocationClientOption()
                clientOption!!.a(LocationClientOption.LocationMode.Hight_Accuracy)
                clientOption!!.b("bd09ll")
                clientOption!!.b(3000)
                clientOption!!.e(true)
                clientOption!!.g(true)
                clientOption!!.j(false)
                clientOption!!.i(false)
                clientOption!!.d(true)
                clientOption!!.g(true)
                clientOption!!.h(true)
                clientOption!!.a(false)
                clientOption!!.f(false)
            }
            return clientOption!!
        }

    fun initialize(context: Context) {
        // Later calls keep the first client and ignore the new context.
        if (locationClient == null) {
            locationClient = e(context)
            locationClient!!.a(option)
        }
    }

    fun unregisterListener(listener: b) {
        locationClient?.b(listener)
    }

    fun stop() {
        locationClient?.also {
            if (it.f()) {
                it.k()
            }
        }
    }

    fun registerListener(listener: b) {
        locationClient?.a(listener)
    }

    /**
     * Only calls j() while f() is false, so repeated start calls do not repeat it; stop does the
     * reverse.
     */
    fun start() {
        locationClient?.also {
            if (!it.f()) {
                it.j()
            }
        }
    }

}
