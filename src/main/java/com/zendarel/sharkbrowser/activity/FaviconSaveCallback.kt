/*
 * Takes a page script's result as the favicon value, stamps it on the pending bookmark and saves
 * the bookmark to one of two tables chosen by type. When the target table already holds a live
 * match, a confirm dialog opens, handled by BookmarkOverwriteCallback or
 * HomeBookmarkOverwriteCallback, which read menu and saveTime back from this object. Otherwise the
 * record is inserted and synced through the activity, and the home table path also shows a toast
 * and posts an RxBus event. After the save attempt an analytics event goes out whenever a tracker
 * exists.
 */
package com.zendarel.sharkbrowser.activity

import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import android.webkit.ValueCallback
import android.widget.Toast
import com.google.android.gms.analytics.HitBuilders
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.db.dao.HomeBookmarkBeanDao
import com.calsavik.base.util.RxBus
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.event.BookmarkUpdateEvent
import kotlin.jvm.internal.Ref
import com.zendarel.sharkbrowser.db.DaoHelper
import com.zendarel.sharkbrowser.ext.toBookMarkBean
import com.zendarel.sharkbrowser.ext.toHomeBookMarkBean
import com.zendarel.sharkbrowser.widget.ChooseBMDialog

/**
 * Receives the favicon URL of the current page and saves the page as a bookmark (type 1) or a home bookmark.
 */

class FaviconSaveCallback(val menu: BottomMenuCallback?, private val bookmark: BookmarkBean?, private val type: Int, private val urlRef: Ref.ObjectRef<String?>, val saveTime: String) : ValueCallback<String> {

    /**
     * WebView delivers the script result here, and this method only forwards it.
     */
    override fun onReceiveValue(value: String?) {
        saveBookmark(value)
    }

    /**
     * Requires a non-null bookmark and a menu with an activity, since both are force-unwrapped.
     */
    fun saveBookmark(icon: String?) {
        val url: String
        // The script result is quoted, so the quotes are stripped
        url = if (icon != null && icon.isNotEmpty() && icon != "null") {
            icon.substring(1, icon.length - 1)
        } else {
            "https://www.example-site.example/bookmark/img.ico"
        }
        bookmark!!.faviconUrl = url
        val daoSession = DBManager.daoSession!!
        try {
            // The bookmark-list type saves to the bookmark table, and every other type saves to
            // the home bookmark table.
            if (type == ChooseBMDialog.BOOKMARKLIST) {
                val addBookmark = daoSession.bookmarkBeanDao
                // A match has the same URL as urlRef and is not marked deleted.
                val list = DaoHelper.queryBuilder(addBookmark)
                        .where(BookmarkBeanDao.Properties.Url.eq(urlRef.element), BookmarkBeanDao.Properties.Action.notEq("del")).list()

                if (list.size >= 1) {
                    BrowserActivity.showConfirmDialog(menu!!.activity!!, menu.activity!!.resources
                            .getString(R.string.dialog_isCoverBookmark), BookmarkOverwriteCallback(list, this))
                } else {
                    try {
                        // If the insert throws, the bean gets the save time and is updated
                        // instead. It is synced either way.
                        DaoHelper.insert(daoSession.bookmarkBeanDao, bookmark)
                    } catch (e: Exception) {
                        bookmark.saveDate = saveTime
                        DaoHelper.update(daoSession.bookmarkBeanDao, bookmark)
                    }
                    menu!!.activity!!.syncBookmarks(listOf(bookmark))
                }
            } else {
                val addBookmark = daoSession.homeBookmarkBeanDao
                // A match has the server URL in urlRef and a From value of 2 or more. Deleted rows
                // are included here, unlike the bookmark-list query.
                val value = DaoHelper.queryBuilder(addBookmark)
                        .where(HomeBookmarkBeanDao.Properties.ServerUrl.eq(urlRef.element), HomeBookmarkBeanDao.Properties.From.ge(2)).list()

                if (value.size >= 1) {
                    // A deleted match is brought back as an edit without asking. It is stamped,
                    // saved, announced on RxBus and synced as type 1.
                    if (value[0].action == "del") {
                        value[0].action = "edit"
                        value[0].updateTime = saveTime
                        DaoHelper.update(daoSession.homeBookmarkBeanDao, value[0])
                        val toast = Toast.makeText(menu!!.activity!!, R.string.saveSuccess, Toast.LENGTH_SHORT)
                        toast.show()
                        RxBus.post(BookmarkUpdateEvent(value[0]))
                        menu.activity!!.syncBookmarks(listOf(value[0].toBookMarkBean("")), type = 1)
                    } else {
                        // A live match needs the user's confirmation before it is overwritten.
                        BrowserActivity.showConfirmDialog(menu!!.activity!!, menu.activity!!.resources
                                .getString(R.string.dialog_isCoverBookmark), HomeBookmarkOverwriteCallback(value, this))
                    }
                } else {
                    // The converted home bean is what gets stored and announced. The original
                    // bookmark is what gets synced.
                    val homeBookmarkBean = bookmark.toHomeBookMarkBean()
                    try {
                        DaoHelper.insert(daoSession.homeBookmarkBeanDao, homeBookmarkBean)
                    } catch (e: Exception) {
                        homeBookmarkBean.updateTime = saveTime
                        DaoHelper.update(daoSession.homeBookmarkBeanDao, homeBookmarkBean)
                    }
                    val toast = Toast.makeText(menu!!.activity!!, R.string.saveSuccess, Toast.LENGTH_SHORT)
                    toast.show()
                    RxBus.post(BookmarkUpdateEvent(homeBookmarkBean))
                    menu.activity!!.syncBookmarks(listOf(bookmark), type = 1)
                }
            }
        } catch (e: Exception) {
            // Any exception thrown by the save branches above is reported to the user as already
            // added.
            val toast = Toast.makeText(menu!!.activity!!, R.string.alreadyAdd, Toast.LENGTH_SHORT)
            toast.show()
        }
        val tracker = SharkApp.instance.getTracker()
        tracker?.send(HitBuilders.EventBuilder()
                .setCategory(menu!!.activity!!.getString(R.string.ga_category_menu))
                .setAction(menu.activity!!.getString(R.string.ga_event_menu_add_collection_click))
                .setLabel("(" + urlRef.element + ")")
                .build())
    }
}
