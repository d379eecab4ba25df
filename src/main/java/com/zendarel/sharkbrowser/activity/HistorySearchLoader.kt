/*
 * Runs as the body of an Anko async task and fills SearchActivity's history list. On the
 * background thread it queries stored searches, newest Id first, and filters them by whether
 * non-trace mode is on. It may then put one copied-link entry at the top. Finally, on the UI
 * thread, it refills historySearchAdapter and reveals the clear button. It reads SearchActivity's
 * copyLink and adapter, and it reads and updates the copy link stored in SettingsManager.
 */
package com.zendarel.sharkbrowser.activity

import android.view.View
import android.widget.TextView

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.SearchBean
import com.zendarel.sharkbrowser.db.dao.SearchBeanDao
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserTabManager

import com.zendarel.sharkbrowser.db.DaoHelper.queryBuilder

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * 加载历史搜索数据
 */
internal class HistorySearchLoader(val activity: SearchActivity) : (AnkoAsyncContext<SearchActivity>) -> Unit {

    override fun invoke(h: AnkoAsyncContext<SearchActivity>) {
        // Throws if DBManager has no session yet, so the database must be set up before this
        // loader runs.
        val daoSession = DBManager.daoSession!!
        // In non-trace mode, only rows whose PrivacyMode is true are returned.
        val list: MutableList<SearchBean> = if (BrowserTabManager.isNonTraceModeEnabled()) {
            queryBuilder(daoSession.searchBeanDao).where(SearchBeanDao.Properties.PrivacyMode.eq(true))
                    .orderDesc(SearchBeanDao.Properties.Id)
                    .build()
                    .list()
        } else {
            // Here the mode check has just returned false, so this matches rows whose PrivacyMode
            // is null or false, which includes rows saved without the flag.
            queryBuilder(daoSession.searchBeanDao).whereOr(
                    SearchBeanDao.Properties.PrivacyMode.isNull(),
                    SearchBeanDao.Properties.PrivacyMode.eq(BrowserTabManager.isNonTraceModeEnabled()))
                    .orderDesc(SearchBeanDao.Properties.Id)
                    .build()
                    .list()
        }
        // The keywords are used only for the emptiness check below, so the copied-link entry alone
        // never shows the clear button.
        val keywords = arrayListOf<String>()
        list.map {
            keywords.add(it.keyword)
        }
        //添加一条复制链接到首页的历史记录
        val copylink = activity.copyLink
        // Offered once per distinct link: the first load with copyLink "a" and a stored value of
        // "" adds the entry and stores "a", and later loads with "a" skip it.
        if (copylink.isNotEmpty() && SettingsManager.getCopyLink() != copylink) {
            val searchBean = SearchBean()
            searchBean.url = copylink
            searchBean.keyword = activity.resources.getString(R.string.copyLinkPromptMessage)
            // Index 0 puts the copied link above the newest stored search.
            list.add(0, searchBean)
            SettingsManager.setCopyLink(copylink)
        }
        h.uiThread {
            // Clearing first keeps repeated loads from adding the rows twice; a null adapter skips
            // both calls.
            activity.historySearchAdapter?.clear()
            activity.historySearchAdapter?.addMoreDatas(list)
            // The button is only made visible here, never hidden.
            if (keywords.isNotEmpty()) {
                val clearBtn = activity.findViewById<TextView>(R.id.clearHistorySearchBtn)
                clearBtn.visibility = View.VISIBLE
            }
        }
    }

}
