/*
 * Maps between the bookmark, folder, home-bookmark, web-history and search beans by copying fields
 * across and filling the target's other fields with fixed values. Most conversions are plain
 * in-memory copies. Both conversions into HomeBookmarkBean also query the home-bookmark table
 * through DBManager.daoSession, so that session must be set up before they are called, and each
 * call runs a full list query. The fixed from value differs by source: 2 when built from a
 * BookmarkBean and 3 when built from a WebHistoryBean.
 */
package com.zendarel.sharkbrowser.ext

import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.bean.Folder
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.bean.SearchBean
import com.zendarel.sharkbrowser.db.bean.WebHistoryBean
import org.greenrobot.greendao.query.WhereCondition

/**
 * 书签转为历史 记录转为书签 来自数据库转换
 *
 */


fun BookmarkBean.toSearchBean() = SearchBean().apply {
    this.id = this@toSearchBean.id
    this.url = this@toSearchBean.url
    // The bookmark title becomes the search keyword, and its favicon URL becomes the icon.
    this.keyword = this@toSearchBean.title
    this.icon = this@toSearchBean.faviconUrl
}

/**
 * Keeps the list order; an empty list gives an empty list.
 */
fun List<BookmarkBean>.toSearchBeanList() = this.map {
    it.toSearchBean()
}

/**
 * The default serverId is evaluated on each call, so unless the caller passes one it is the
 * current epoch time in milliseconds as text.
 */
fun BookmarkBean.toHomeBookMarkBean(serverId: String = System.currentTimeMillis().toString()): HomeBookmarkBean {
    var homeBookmarkBean:HomeBookmarkBean = HomeBookmarkBean()
    // A null id counts as 0. Ids below 1000 (null, 0, 42) get a fresh System.nanoTime() value,
    // while an id such as 5000 is kept.
    val isSuccess = (id ?: 0L) < 1000
    homeBookmarkBean.id = if (isSuccess)  System.nanoTime() else id
    homeBookmarkBean.userWebID = this@toHomeBookMarkBean.userWebID
    homeBookmarkBean.serverName =  this@toHomeBookMarkBean.title
    homeBookmarkBean.action   =  this@toHomeBookMarkBean.action
    homeBookmarkBean.serverUrl  =   this@toHomeBookMarkBean.url
    homeBookmarkBean.addTime =  this@toHomeBookMarkBean.saveDate
    homeBookmarkBean.serverImage =  this@toHomeBookMarkBean.faviconUrl
    homeBookmarkBean.action   = this@toHomeBookMarkBean.action
    homeBookmarkBean.editState = 1
    homeBookmarkBean.from = 2
    homeBookmarkBean.seeAgo = false
    homeBookmarkBean.serverId = serverId
    // Seconds, not milliseconds, as text: 12345678 ms gives "12345".
    homeBookmarkBean.updateTime = (System.currentTimeMillis() / 1000).toString()
    val daoSession = DBManager.daoSession
    // Counts rows whose ACTION is not "del", including NULL ones, which the plain != comparison
    // alone would leave out in SQL. With 5 such rows the new bean gets sortingNum 5, one past the
    // last zero-based position. Throws if daoSession is null.
    homeBookmarkBean.sortingNum = daoSession!!.homeBookmarkBeanDao.queryBuilder().where(WhereCondition.StringCondition("ACTION !=\"del\" or ACTION is NULL")).build().list().size//数据库最后的位置
    // The bookmark's classDate is carried over as cfTag.
    homeBookmarkBean.cfTag = this@toHomeBookMarkBean.classDate
    homeBookmarkBean.color = this@toHomeBookMarkBean.color
    return homeBookmarkBean

}

fun Folder.toBookMarkBean(): BookmarkBean {

    // No id is set here, so the result keeps whatever id a new BookmarkBean starts with.
    var bookmarkBean: BookmarkBean = BookmarkBean()
    bookmarkBean.apply {
        title = this@toBookMarkBean.folder
        userWebID = this@toBookMarkBean.fid//userWebId 是 fid
        action =  this@toBookMarkBean.action
        isTop = this@toBookMarkBean.isIslisttop
        // A folder without a parent fromfid gets an empty folderID rather than null.
        folderID = this@toBookMarkBean.fromfid.orEmpty()
        saveDate = this@toBookMarkBean.updateTime//时间
        url = "" //空
        isFolder = true//判断是否文件夹
    }
    return bookmarkBean
}

fun HomeBookmarkBean.toBookMarkBean(folderID:String):BookmarkBean{
    var bookmarkBean = BookmarkBean().apply {
        // Unlike the reverse conversion, the id is kept as is and the caller chooses the folder;
        // editState, from and sortingNum are not carried over.
        id = this@toBookMarkBean.id
        userWebID = this@toBookMarkBean.userWebID
        title = this@toBookMarkBean.serverName
        action =  this@toBookMarkBean.action
        url = this@toBookMarkBean.serverUrl
        saveDate = this@toBookMarkBean.addTime
        faviconUrl =  this@toBookMarkBean.serverImage
        action =  this@toBookMarkBean.action
        this.folderID = folderID
        this.color = this@toBookMarkBean.color
    }
    return bookmarkBean
}

//web 转 homeBookmarkBean
fun WebHistoryBean.toHomeBookMarkBean(): HomeBookmarkBean {
    var homeBookmarkBean:HomeBookmarkBean = HomeBookmarkBean().apply {
        // The history id serves both as the numeric id and as userWebID.
        id = this@toHomeBookMarkBean.historicalID.toLong()
        userWebID = this@toHomeBookMarkBean.historicalID
        serverName =  this@toHomeBookMarkBean.title
        // An empty action is neither NULL nor "del", so once stored this bean is counted by later
        // sortingNum queries.
        action = ""
        serverUrl  =  this@toHomeBookMarkBean.url
        addTime =  this@toHomeBookMarkBean.browseDate
        serverImage = this@toHomeBookMarkBean.faviconUrl
        editState = 1
        from = 3
        seeAgo = false
        serverId = System.currentTimeMillis().toString()
        updateTime = (System.currentTimeMillis() / 1000).toString()
    }
    val daoSession = DBManager.daoSession
    // Same count as in the BookmarkBean conversion: the new entry goes one past the last
    // non-deleted position.
    homeBookmarkBean.sortingNum = daoSession!!.homeBookmarkBeanDao.queryBuilder().where(WhereCondition.StringCondition("ACTION !=\"del\" or ACTION is NULL")).build().list().size

    homeBookmarkBean.color = this@toHomeBookMarkBean.color
    return homeBookmarkBean

}

fun HomeBookmarkBean.toWebHistoryBean():WebHistoryBean{
    var webHistoryBean: WebHistoryBean = WebHistoryBean().apply {
        id = this@toWebHistoryBean.id
        historicalID = this@toWebHistoryBean.userWebID
        title = this@toWebHistoryBean.serverName
        action = this@toWebHistoryBean.action
        url = this@toWebHistoryBean.serverUrl
        browseDate = this@toWebHistoryBean.addTime
        faviconUrl =  this@toWebHistoryBean.serverImage
        // Each converted entry starts with one visit and toHome 0.
        browseNum = 1
        toHome = 0
        // Overwrites the action copied above, so the result always has an empty action.
        action = ""
    }
    return webHistoryBean
}
