/*
 * Loads website category data along two parallel paths: a cached copy read off the main thread,
 * and a network request whose JSON is parsed in the background. On restricted ROMs, both paths
 * filter out certain categories before delivering to the view on the UI thread. The network result
 * wins: once it has been shown, a later cache result is ignored. A successful response is stored
 * as the next cache.
 */
package com.zendarel.sharkbrowser.presenter

import com.google.gson.JsonSyntaxException
import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.data.WebsiteData
import com.zendarel.sharkbrowser.db.bean.WebsiteCategoryBean
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.util.GsonHolder
import com.calsavik.base.util.permisson.rom.RomChecker
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class WebsitePresenter(private val mView: WebsiteContract.View? = null) : WebsiteContract.Presenter {
    override fun getWebsite() {
        // Written and read only inside uiThread blocks, so both paths check it on the same thread.
        var networkLoaded = false
        mView?.getWebsiteStart()
        doAsync {
            val data = SettingsManager.loadWebsiteData()
            data?.let { websiteData ->
                if (RomChecker.isRomRestricted()) {
                    // drop the tool and constellation categories
                    websiteData.categoryList = websiteData.categoryList.toMutableList().also {
                        val toRemove = arrayListOf<WebsiteCategoryBean>()
                        // Matches are collected first and removed after the loop, since removing
                        // from the list while iterating it would throw
                        // ConcurrentModificationException.
                        for (category in it) {
                            if (category.categoryName in arrayOf("工具", "星座"))
                                toRemove.add(category)
                        }
                        it.removeAll(toRemove)
                    }
                }
                uiThread {
                    if (!networkLoaded) mView?.getWebsiteSuccess(websiteData)
                }
            }
        }
        val api = SharkApiImpl()
        api.requestBookstore(object : CommonObserver(CommonObserver.typeString) {
            override fun onSuccess(retString: String) {
                doAsync {
                    try {
                        val data = GsonHolder.gson?.fromJson(retString, WebsiteData::class.java)
                            ?: throw JsonSyntaxException("empty response")
                        if (RomChecker.isRomRestricted()) {
                            // drop the tool and constellation categories
                            data.categoryList = data.categoryList.toMutableList().also {
                                val toRemove = arrayListOf<WebsiteCategoryBean>()
                                // Collected first and removed after the loop, so the list is not
                                // changed while it is being iterated.
                                for (category in it) {
                                    if (category.categoryName in arrayOf("工具", "星座"))
                                        toRemove.add(category)
                                }
                                it.removeAll(toRemove)
                            }
                        }
                        uiThread {
                            networkLoaded = true
                            mView?.getWebsiteSuccess(data)
                        }
                        // Saved only after parsing succeeded, so the cache never holds text that
                        // failed to parse here.
                        SettingsManager.saveWebsiteData(retString)
                    } catch (e: JsonSyntaxException) {
                        uiThread { mView?.getWebsiteFail("-404", "json exception") }
                    }
                }
            }

            override fun onFailure(status: String, msg: String) {
                // Unlike the parse-failure path, this call is not wrapped in uiThread.
                mView?.getWebsiteFail(status, msg)
            }
        })
    }

}
