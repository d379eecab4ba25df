/*
 * Maps SearchBean objects to rows of the SEARCH_BEAN table for greenDAO's AbstractDao, which
 * drives these hooks on insert, update, load and key lookup. bindValues copies getters into
 * 1-based statement parameters, and readEntity copies columns back starting at a cursor offset.
 * Both follow the column order in createTable and the Property ordinals. Two columns differ from
 * plain nullable text: the timestamp is a primitive that is always written and read, and the
 * privacy flag is a nullable Boolean stored as 1 or 0. SQLite's row id from an insert is written
 * back into the entity as its key.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.SearchBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class SearchBeanDao extends AbstractDao<SearchBean, Long> {

    public static final String TABLENAME = "SEARCH_BEAN";

    /**
     * Properties of entity SearchBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Keyword = new Property(1, String.class, "keyword", false, "KEYWORD");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
        public final static Property Icon = new Property(3, String.class, "icon", false, "ICON");
        /**
         * Timestamp uses primitive long.class, matching the NOT NULL column below.
         */
        public final static Property Timestamp = new Property(4, long.class, "timestamp", false, "TIMESTAMP");
        /**
         * PrivacyMode is a boxed Boolean with three states: true, false and null, stored as 1, 0
         * and NULL.
         */
        public final static Property PrivacyMode = new Property(5, Boolean.class, "privacyMode", false, "PRIVACY_MODE");
    }

    public SearchBeanDao(DaoConfig config) {
        super(config);
    }

    public SearchBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SEARCH_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "\"KEYWORD\" TEXT," + // 1: keyword
                "\"URL\" TEXT," + // 2: url
                "\"ICON\" TEXT," + // 3: icon
                "\"TIMESTAMP\" INTEGER NOT NULL," + // 4: timestamp
                "\"PRIVACY_MODE\" INTEGER);"); // 5: privacyMode
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SEARCH_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SearchBean entity) {
        // Clearing drops the previous entity's values from a reused statement, so any field
        // skipped below as null is written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String keyword = entity.getKeyword();
        if (keyword != null) {
            stmt.bindString(2, keyword);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }

        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(4, icon);
        }
        // Bound with no null check, which satisfies the NOT NULL column on every insert.
        stmt.bindLong(5, entity.getTimestamp());

        // true is stored as 1 and false as 0. For example, true is written as 1, read back with
        // getShort as 1, and 1 != 0 gives true.
        Boolean privacyMode = entity.getPrivacyMode();
        if (privacyMode != null) {
            stmt.bindLong(6, privacyMode ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SearchBean entity) {
        // Mirrors the DatabaseStatement overload for a raw Android statement; the two must keep
        // identical indexes.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String keyword = entity.getKeyword();
        if (keyword != null) {
            stmt.bindString(2, keyword);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }

        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(4, icon);
        }
        stmt.bindLong(5, entity.getTimestamp());

        Boolean privacyMode = entity.getPrivacyMode();
        if (privacyMode != null) {
            stmt.bindLong(6, privacyMode ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the id column, at offset + 0 since Id has ordinal 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public SearchBean readEntity(Cursor cursor, int offset) {
        // The timestamp is read without an isNull check because its column is NOT NULL. Every
        // other column is checked, so a missing value becomes null rather than 0 or false.
        SearchBean entity = new SearchBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // keyword
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // icon
            cursor.getLong(offset + 4), // timestamp
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0 // privacyMode
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SearchBean entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKeyword(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIcon(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Applies the constructing overload's rules through setters to an existing instance:
        // PRIVACY_MODE 0 sets false, and NULL sets null.
        entity.setTimestamp(cursor.getLong(offset + 4));
        entity.setPrivacyMode(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(SearchBean entity, long rowId) {
        // Stores SQLite's new row id (for example 42) in the entity and returns it so the base DAO
        // can use it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SearchBean entity) {
        // A null entity gives a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SearchBean entity) {
        // Unlike getKey, this needs a non-null entity. Only a null id counts as no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true marks SearchBean as changeable in place, matching the setter-based
        // readEntity overload.
        return true;
    }

}
