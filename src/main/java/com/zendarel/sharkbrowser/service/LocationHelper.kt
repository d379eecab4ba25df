/*
 * Wraps one shared location client in a singleton. initialize creates the client once and gives it
 * the options built by the option getter; registerListener, start, stop and unregisterListener
 * then forward to that client. Until initialize has run, each of those four methods does nothing,
 * because every one reaches the client through a null-safe call.
 */
package com.zendarel.sharkbrowser.service

import android.content.Context

import com.baidu.location.LocationClientOption
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.LocationClient

/**
 * 定位帮助类
 */
object LocationHelper {

    /**
     * Stays null until initialize runs and is never cleared, so the first client created is reused
     * for the life of the object.
     */
    private var locationClient: LocationClient? = null
    private var clientOption: LocationClientOption? = null

    // 定位参数，首次使用时创建
    private val option: LocationClientOption
        get() {
            // Built only on the first read; every later read returns the same instance without
            // reapplying these settings.
            if (clientOption == null) {
                clientOption = LocationClientOption()
                clientOption!!.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
                clientOption!!.setCoorType("bd09ll")
                clientOption!!.setScanSpan(3000)
                clientOption!!.setIsNeedAddress(true)
                clientOption!!.setIsNeedLocationDescribe(true)
                clientOption!!.setNeedDeviceDirect(false)
                clientOption!!.setLocationNotify(false)
                clientOption!!.setIgnoreKillProcess(true)
                clientOption!!.setIsNeedLocationDescribe(true)
                clientOption!!.setIsNeedLocationPoiList(true)
                clientOption!!.SetIgnoreCacheException(false)
                clientOption!!.setIsNeedAltitude(false)
            }
            return clientOption!!
        }

    fun initialize(context: Context) {
        // A second call, even with a different context, is ignored, so options reach the client
        // only at creation.
        if (locationClient == null) {
            locationClient = LocationClient(context)
            locationClient!!.setLocOption(option)
        }
    }

    fun unregisterListener(listener: BDAbstractLocationListener) {
        locationClient?.unRegisterLocationListener(listener)
    }

    fun stop() {
        locationClient?.also {
            // The isStarted check makes stop on a client that is not running a no-op.
            if (it.isStarted()) {
                it.stop()
            }
        }
    }

    fun registerListener(listener: BDAbstractLocationListener) {
        locationClient?.registerLocationListener(listener)
    }

    /**
     * Only calls start() while isStarted() is false, so repeated start calls do not repeat it; stop
     * does the reverse.
     */
    fun start() {
        locationClient?.also {
            if (!it.isStarted()) {
                it.start()
            }
        }
    }

}
