/*
 * Ties the greenDAO schema at version 58 together: static helpers create or drop every table by
 * delegating to each DAO's createTable or dropTable, the constructor registers each DAO class so
 * its config lands in daoConfigMap, and newSession hands that map and the database to a
 * DaoSession. OpenHelper builds all tables when the database file is first created, and
 * DevOpenHelper wipes and rebuilds them on a version change. A caller opens a Database through a
 * helper, wraps it in a DaoMaster and then asks it for sessions, as newDevSession does.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 58): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the base class and both helpers; raising it makes an existing database go through
     * onUpgrade on its next open, which in DevOpenHelper deletes all data.
     */
    public static final int SCHEMA_VERSION = 58;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // This list, dropAllTables and the registrations in the constructor must name the same
        // eighteen DAOs. Keep all three in step when adding or removing a table.
        WebHistoryBeanDao.createTable(db, ifNotExists);
        WebAdBeanDao.createTable(db, ifNotExists);
        HotWordBeanDao.createTable(db, ifNotExists);
        DownloadFileBeanDao.createTable(db, ifNotExists);
        DeleteFileBeanDao.createTable(db, ifNotExists);
        NovelBeanDao.createTable(db, ifNotExists);
        LocalNovelBeanDao.createTable(db, ifNotExists);
        NovelChapterBeanDao.createTable(db, ifNotExists);
        BookmarkBeanDao.createTable(db, ifNotExists);
        NovelBookMarkBeanDao.createTable(db, ifNotExists);
        SeenNewsBeanDao.createTable(db, ifNotExists);
        SearchBeanDao.createTable(db, ifNotExists);
        WebAdWhilteBeanDao.createTable(db, ifNotExists);
        SearchRecommendBeanDao.createTable(db, ifNotExists);
        WebNovelHistoryBeanDao.createTable(db, ifNotExists);
        HomeBookmarkBeanDao.createTable(db, ifNotExists);
        WebNovelBeanDao.createTable(db, ifNotExists);
        NovelSearchHistoryDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // With ifExists true, as DevOpenHelper passes, a missing table is skipped; with false, the
        // first absent table stops the run with an SQL error.
        WebHistoryBeanDao.dropTable(db, ifExists);
        WebAdBeanDao.dropTable(db, ifExists);
        HotWordBeanDao.dropTable(db, ifExists);
        DownloadFileBeanDao.dropTable(db, ifExists);
        DeleteFileBeanDao.dropTable(db, ifExists);
        NovelBeanDao.dropTable(db, ifExists);
        LocalNovelBeanDao.dropTable(db, ifExists);
        NovelChapterBeanDao.dropTable(db, ifExists);
        BookmarkBeanDao.dropTable(db, ifExists);
        NovelBookMarkBeanDao.dropTable(db, ifExists);
        SeenNewsBeanDao.dropTable(db, ifExists);
        SearchBeanDao.dropTable(db, ifExists);
        WebAdWhilteBeanDao.dropTable(db, ifExists);
        SearchRecommendBeanDao.dropTable(db, ifExists);
        WebNovelHistoryBeanDao.dropTable(db, ifExists);
        HomeBookmarkBeanDao.dropTable(db, ifExists);
        WebNovelBeanDao.dropTable(db, ifExists);
        NovelSearchHistoryDao.dropTable(db, ifExists);
    }
    
    /**
     * WARNING: Drops all table on Upgrade! Use only during development.
     * Convenience method using a {@link DevOpenHelper}.
     */
    public static DaoSession newDevSession(Context context, String name) {
        // Opening the writable database through DevOpenHelper creates the file if needed and, on
        // an older-version file, drops and recreates every table before the session is returned.
        Database writableDb = new DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(writableDb);
        return daoMaster.newSession();
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the platform handle in StandardDatabase, then runs the same registration as the
        // Database constructor.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        // Stores the database and version first; each registration after that adds one DAO config
        // to daoConfigMap, and sessions get DAOs only for classes registered here.
        super(db, SCHEMA_VERSION);
        registerDaoClass(WebHistoryBeanDao.class);
        registerDaoClass(WebAdBeanDao.class);
        registerDaoClass(HotWordBeanDao.class);
        registerDaoClass(DownloadFileBeanDao.class);
        registerDaoClass(DeleteFileBeanDao.class);
        registerDaoClass(NovelBeanDao.class);
        registerDaoClass(LocalNovelBeanDao.class);
        registerDaoClass(NovelChapterBeanDao.class);
        registerDaoClass(BookmarkBeanDao.class);
        registerDaoClass(NovelBookMarkBeanDao.class);
        registerDaoClass(SeenNewsBeanDao.class);
        registerDaoClass(SearchBeanDao.class);
        registerDaoClass(WebAdWhilteBeanDao.class);
        registerDaoClass(SearchRecommendBeanDao.class);
        registerDaoClass(WebNovelHistoryBeanDao.class);
        registerDaoClass(HomeBookmarkBeanDao.class);
        registerDaoClass(WebNovelBeanDao.class);
        registerDaoClass(NovelSearchHistoryDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Session scope caches loaded entities by key within the session, so loading the same id
        // twice returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // Lets the caller choose another scope, e.g. IdentityScopeType.None to turn off that
        // per-session cache.
        return new DaoSession(db, type, daoConfigMap);
    }
    
    /**
     * Calls {@link #createAllTables} in {@link #onCreate}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Runs only for a brand-new file, where no table exists yet, so plain CREATE TABLE
            // without IF NOT EXISTS is enough.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Ignores which versions are involved: going from 57 to 58 drops every table with
            // ifExists true and onCreate rebuilds them empty, so all stored rows are lost.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
