package com.zendarel.sharkbrowser.pluginmanagement.api

import android.app.Application

/**
 * The ad blocker the ad block plugin provides: rule lists, request matching and element hiding.
 */
interface AdBlocker {

    fun init(context: Application)

    fun addAdLiabary(url: String)

    fun update(context: Application, adLibrays: List<String>)

    fun setUpdateListener(listener: AdBlockUpdateListener)

    fun removeListenr()

    fun setEnable(context: Application, enable: Boolean)

    fun matches(url: String, referrer: String, requestor: String?): Boolean

    fun getElementHidingSelectors(): List<String>
}
