/*
 * Opens the writable database "sharkBrowser.db" through KingDbOpenHelper the first time it is
 * needed and wraps it in one DaoMaster. It then hands out a single cached DaoSession, created on
 * demand.
 */
package com.zendarel.sharkbrowser.db

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.db.dao.DaoMaster
import com.zendarel.sharkbrowser.db.dao.DaoSession
import org.greenrobot.greendao.query.QueryBuilder

object DBManager {
    private val daoMasterLazy = lazy {
        val context: Context = SharkApp.instance
        val helper: SQLiteOpenHelper = KingDbOpenHelper(context, "sharkBrowser.db")
        // Reading writableDatabase opens or creates the database file the first time daoMaster is
        // read.
        val db = helper.writableDatabase
        DaoMaster(db)
    }
    private val daoMaster: DaoMaster
        get() = daoMasterLazy.value

    private var mDaoSession: DaoSession? = null

    /**
     * Passing null makes the next read of daoSession create a fresh session.
     */
    fun setDaoSession(daoSession: DaoSession?) {
        this.mDaoSession = daoSession
    }

    /**
     * 单例会话，首次访问时创建
     */
    val daoSession: DaoSession?
        get() {
            if (mDaoSession == null) {
                mDaoSession = daoMaster.newSession()
            }
            return mDaoSession
        }

    /**
     * 是否打印出sql
     */
    fun enableQueryBuilderLog() {
        // These flags are static and turn on SQL and value logging for every QueryBuilder in the
        // process.
        QueryBuilder.LOG_SQL = true
        QueryBuilder.LOG_VALUES = true
    }
}
