/*
 * Takes a JavaScript result from the web view as the page's icon URL, then records a visit to the
 * page in the history table. The shared Ref holds the history entry. Its icon is set first. It is
 * then either swapped for the stored row or inserted, and its visit count decides whether a
 * home-bookmark add event is posted. When search-history recording is on, one search entry for the
 * current URL is saved and the setting is turned off, so later callbacks save none until it is
 * turned on again.
 */
package com.zendarel.sharkbrowser.module.browser

import android.webkit.ValueCallback
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.bean.SearchBean
import com.zendarel.sharkbrowser.db.bean.WebHistoryBean
import com.zendarel.sharkbrowser.db.dao.WebHistoryBeanDao
import com.zendarel.sharkbrowser.event.HomeBookmarkAddEvent
import com.zendarel.sharkbrowser.ext.getUrlIcon
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.webwidget.SharkWebView
import com.calsavik.base.util.RxBus
import com.calsavik.ext.logTagged
import com.zendarel.sharkbrowser.db.dbDeleteAll
import com.zendarel.sharkbrowser.db.dbInsert
import com.zendarel.sharkbrowser.db.dbSave
import kotlin.jvm.internal.Ref

/**
 * 浏览历史记录
 */
internal class HistoryRecordCallback<T>(
    private val ref: Ref.ObjectRef<WebHistoryBean>,
    private val view: SharkWebView,
    private val url: String,
    private val date: String,
    private val classDate: String,
    private val impl: SharkBrowserImpl,
    private val keyword: String,
    private val extra: String
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        ref.element!!.faviconUrl = if (value.isNullOrEmpty() || value == "null") {
            "https://www.vendor.example/bookmark/img.ico"
        } else {
            // The JSON-encoded string result keeps its quotes, so the first and last characters
            // are cut off.
            value.substring(1, value.length - 1)
        }
        view.setFaviconUrl(ref.element!!.faviconUrl)

        val session = DBManager.daoSession!!

        val list = session.webHistoryBeanDao.queryBuilder()
            .where(WebHistoryBeanDao.Properties.Url.eq(url))
            .build()
            .list()
        // The number of stored rows for this URL decides the count. With one row, that row is
        // updated in place and becomes the Ref's entry. With none, the new entry is inserted with
        // count 1. With several, they are all replaced by the new entry, counted as their number
        // plus one; for example, three rows give 4.
        when (list.size) {
            1 -> {
                list[0].apply {
                    browseNum += 1
                    browseDate = this@HistoryRecordCallback.date
                    this.classDate = this@HistoryRecordCallback.classDate
                    session.webHistoryBeanDao.dbSave(this)
                }
                ref.element = list[0]
            }
            0 -> {
                ref.element!!.browseNum = 1
                session.webHistoryBeanDao.dbInsert(ref.element!!)
            }
            else -> {
                ref.element!!.browseNum = list.size + 1
                session.webHistoryBeanDao.dbDeleteAll(list)
                session.webHistoryBeanDao.dbInsert(ref.element!!)
            }
        }
        logTagged("最常访问测试", "browseNum:${ref.element!!.browseNum}")

        // Only the visit that brings the count to exactly 10 posts the event; later visits do not.
        if (ref.element!!.browseNum == 10) {
            val bean = HomeBookmarkBean().apply {
                id = 6666666665
                action = "add"
            }
            RxBus.post(HomeBookmarkAddEvent(bean))
        }

        //记住查询的搜索引擎
        if (SettingsManager.isSearchHistoryEnabled()) {
            val bean = SearchBean()
            val iconUrl = impl.mCurrentUrl!!
            bean.icon = iconUrl.getUrlIcon()
            bean.keyword = keyword
            bean.url = impl.mCurrentUrl
            // Wall-clock time expressed in nanoseconds, so entries keep their order and date across restarts.
            bean.timestamp = System.currentTimeMillis() * 1_000_000L//时间戳纳秒
            bean.privacyMode = BrowserTabManager.isNonTraceModeEnabled() //是否为隐私模式
            session.searchBeanDao.dbSave(bean)
            SettingsManager.setSearchHistoryEnabled(false)
        }
    }
}
