/*
 * Loads the home tab list for a nullable view; with no view, every callback is skipped. After the
 * request-start signal, a cached list may arrive first, and then one network callback brings a
 * parsed list or a failure.
 */
package com.zendarel.sharkbrowser.presenter

import com.google.gson.JsonSyntaxException
import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.db.bean.HomeTabBean
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.util.GsonHolder

/**
 * Shows cached tabs at once, then refreshes them from the network; the view may get both
 * getHomeTabsCache and getHomeTabsSuccess.
 */
class HomeTabsPresenter constructor(private val mView: HomeTabsContract.View? = null) : HomeTabsContract.Presenter{

    override fun loadHomeTabs() {
        mView?.setTabRequesting()
        // Null when nothing is cached yet; the view then waits for the network result alone.
        var tabList = SettingsManager.getHomeTabsCache()
        tabList?.let {
            mView?.getHomeTabsCache(it)
        }
        SharkApiImpl().requestReadMode(object : CommonObserver(CommonObserver.typeString){
            override fun onSuccess(retString: String) {
                try {
                    // A plain List class would lose HomeTabBean at runtime, so the token's type
                    // tells Gson what to build for each element.
                    var homeTabList = GsonHolder.gson?.fromJson<List<HomeTabBean>>(retString, HomeTabListToken().type) as List<HomeTabBean>
                    mView?.getHomeTabsSuccess(homeTabList)
                    // The cache is written only after parsing succeeds and the view is updated, so
                    // malformed JSON never replaces a good cache.
                    SettingsManager.saveHomeTabsCache(retString)
                } catch (e: JsonSyntaxException) {
                    // Parse errors use the fixed code "-404", which the other presenters also use.
                    mView?.getHomeTabsFail(("-404"), "json exception")
                }
            }

            override fun onFailure(status: String, msg: String) {
                mView?.getHomeTabsFail(status, msg)
            }

        })
    }
}
