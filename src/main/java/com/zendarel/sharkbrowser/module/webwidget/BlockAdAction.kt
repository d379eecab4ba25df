/*
 * Turns a JSON ad description into a WebAdBean and passes it to the owning ad blocker. It then
 * stores the bean through the webAdBean DAO and finally asks AdBlockManager to update user-added
 * ads. All of this runs in the calling background block, and nothing is posted to the UI thread.
 */
package com.zendarel.sharkbrowser.module.webwidget

import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.WebAdBean
import com.zendarel.sharkbrowser.manager.AdBlockManager
import com.calsavik.base.util.GsonHolder
import com.zendarel.sharkbrowser.db.dbSave
import org.jetbrains.anko.AnkoAsyncContext

class BlockAdAction constructor(private val owner: KingWeb.WebAdBlocker,private val result: String): (AnkoAsyncContext<KingWeb.WebAdBlocker>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<KingWeb.WebAdBlocker>) {
        val data = GsonHolder.gson?.fromJson(result, WebAdBean::class.java)
        owner.saveAdBean(data as WebAdBean)
        val webAdBeanDao = DBManager.daoSession!!.webAdBeanDao
        webAdBeanDao.dbSave(data)
        AdBlockManager.updateUserAddAd()
    }
}
