/*
 * Maps SearchRecommendBean objects to rows of SEARCH_RECOMMEND_BEAN for greenDAO's AbstractDao,
 * which calls bindValues when writing and readEntity when loading. Every field is stored directly
 * except hosts, a list of strings. One StringListConverter turns that list into a single TEXT
 * value on write and back into a list on read. Column order in createTable, the Property ordinals
 * and the bind and read positions must stay aligned. The row id SQLite assigns on insert is copied
 * back into the entity as its key.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.SearchRecommendBean;
import com.zendarel.sharkbrowser.db.StringListConverter;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class SearchRecommendBeanDao extends AbstractDao<SearchRecommendBean, Long> {

    public static final String TABLENAME = "SEARCH_RECOMMEND_BEAN";

    /**
     * Properties of entity SearchRecommendBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Pinyin = new Property(2, String.class, "pinyin", false, "PINYIN");
        /**
         * Hosts is declared with String.class because that is its column type. The entity holds a
         * List<String>, and the converter bridges the two.
         */
        public final static Property Hosts = new Property(3, String.class, "hosts", false, "HOSTS");
        public final static Property Logo = new Property(4, String.class, "logo", false, "LOGO");
    }

    /**
     * One converter per DAO instance serves both bindValues overloads and both readEntity
     * overloads. Whatever it writes must be what it can read back.
     */
    private final StringListConverter hostsConverter = new StringListConverter();

    public SearchRecommendBeanDao(DaoConfig config) {
        super(config);
    }

    public SearchRecommendBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // HOSTS holds the whole converted list in one cell, so a query on HOSTS matches the
        // converted string, not single list elements.
        db.execSQL("CREATE TABLE " + constraint + "\"SEARCH_RECOMMEND_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"PINYIN\" TEXT," + // 2: pinyin
                "\"HOSTS\" TEXT," + // 3: hosts
                "\"LOGO\" TEXT);"); // 4: logo
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SEARCH_RECOMMEND_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SearchRecommendBean entity) {
        // Clearing first lets fields skipped below as null reach the database as NULL, instead of
        // keeping values left from the previous entity on a reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String pinyin = entity.getPinyin();
        if (pinyin != null) {
            stmt.bindString(3, pinyin);
        }

        // A null list is left unbound, stored as NULL, and never passed to the converter. An empty
        // list is non-null, so it does go through the converter.
        List<String> hosts = entity.getHosts();
        if (hosts != null) {
            stmt.bindString(4, hostsConverter.convertToDatabaseValue(hosts));
        }

        String logo = entity.getLogo();
        if (logo != null) {
            stmt.bindString(5, logo);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SearchRecommendBean entity) {
        // Same bindings as the DatabaseStatement overload, for a raw Android statement; keep both
        // identical.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String pinyin = entity.getPinyin();
        if (pinyin != null) {
            stmt.bindString(3, pinyin);
        }

        List<String> hosts = entity.getHosts();
        if (hosts != null) {
            stmt.bindString(4, hostsConverter.convertToDatabaseValue(hosts));
        }

        String logo = entity.getLogo();
        if (logo != null) {
            stmt.bindString(5, logo);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key, from column offset + 0, because Id has ordinal 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public SearchRecommendBean readEntity(Cursor cursor, int offset) {
        // HOSTS is null-checked before the converter runs, so a NULL cell gives a null list and
        // convertToEntityProperty never receives null.
        SearchRecommendBean entity = new SearchRecommendBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // pinyin
            cursor.isNull(offset + 3) ? null : hostsConverter.convertToEntityProperty(cursor.getString(offset + 3)), // hosts
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // logo
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SearchRecommendBean entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPinyin(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // Uses the same conversion and null rule as the constructing overload, written through
        // setters into an existing instance.
        entity.setHosts(cursor.isNull(offset + 3) ? null : hostsConverter.convertToEntityProperty(cursor.getString(offset + 3)));
        entity.setLogo(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(SearchRecommendBean entity, long rowId) {
        // Writes SQLite's new row id into the entity and returns it as the key. For example, row
        // id 5 becomes id 5.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SearchRecommendBean entity) {
        // A null entity returns null rather than throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SearchRecommendBean entity) {
        // Requires a non-null entity, unlike getKey. A null id means no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base DAO treat these beans as changeable in place, using the
        // setter-based readEntity overload.
        return true;
    }

}
