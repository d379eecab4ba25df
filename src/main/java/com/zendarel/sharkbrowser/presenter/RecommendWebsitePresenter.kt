/*
 * Supplies recommended sites to an optional view, first from a cache and then from the network.
 * getRecommendSite reads the cached sites and drops entries named "更多" when the ROM is restricted.
 * It then posts the start signal and the cached list to the UI thread. Next it requests the
 * category data, shows the first group's sites and stores the raw response as the next cache, and
 * failures go to getRecommendSiteFail.
 */
package com.zendarel.sharkbrowser.presenter

import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.data.RecommendWebsiteData
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.util.GsonHolder
import com.calsavik.base.util.permisson.rom.RomChecker
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class RecommendWebsitePresenter(private val mView: RecommendWebsiteContract.View? = null) :
    RecommendWebsiteContract.Presenter {
    override fun getRecommendSite() {
        doAsync {
            //读缓存
            var cachedData = SettingsManager.getCachedSites()
            // The cache holds the raw, unfiltered response, so the ROM filter has to be applied
            // again on every read.
            if (RomChecker.isRomRestricted()) {
                cachedData = cachedData?.filter { it.webName != "更多" }
            }
            // Start is posted before the cached list, so the view sees them in that order; with no
            // cache, only start is sent.
            uiThread { mView?.getRecommendWebsiteStart() }
            uiThread {
                cachedData?.run {
                    mView?.getRecommendWebsiteSuccess(this)
                }
            }
            SharkApiImpl().requestNewsCategory(object : CommonObserver(CommonObserver.typeString) {
                override fun onSuccess(retString: String) {
                    try {
                        // The TypeToken keeps the generic element type, which List::class.java
                        // would lose to erasure.
                        val type = object : TypeToken<List<RecommendWebsiteData>>() {}.type
                        val sitesData =
                            GsonHolder.gson?.fromJson<List<RecommendWebsiteData>>(retString, type) as List<RecommendWebsiteData>
                        // Only the first group's sites are used. An empty list throws
                        // IndexOutOfBoundsException, which is reported as a failure.
                        var sites = sitesData[0].lstWebSite
                        if (RomChecker.isRomRestricted()) {
                            sites = sites.filter { it.webName != "更多" }
                        }
                        mView?.getRecommendWebsiteSuccess(sites, true)
                        // The response is saved only after parsing and indexing succeed, so a
                        // malformed or empty response never replaces the cache.
                        SettingsManager.saveCachedSites(retString)
                    } catch (e: JsonSyntaxException) {
                        mView?.getRecommendSiteFail("-404", "json exception")
                    } catch (e: IndexOutOfBoundsException) {
                        mView?.getRecommendSiteFail("-404", "json exception")
                    }
                }

                override fun onFailure(status: String, msg: String) {
                    mView?.getRecommendSiteFail(status, msg)
                }
            })

        }
    }
}
