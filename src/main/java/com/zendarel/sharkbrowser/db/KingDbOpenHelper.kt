package com.zendarel.sharkbrowser.db

import android.content.Context
import com.zendarel.sharkbrowser.db.dao.DaoMaster
import org.greenrobot.greendao.database.Database

/**
 * Opens the app database. A schema upgrade keeps the saved rows and only creates the tables the
 * old file lacks.
 */
class KingDbOpenHelper(context: Context, name: String) : DaoMaster.OpenHelper(context, name) {
    override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
        DaoMaster.createAllTables(db, true)
    }
}
