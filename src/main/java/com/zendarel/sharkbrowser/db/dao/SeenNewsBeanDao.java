/*
 * Maps SeenNewsBean objects, each an id with a title and a url, to rows of SEEN_NEWS_BEAN for
 * greenDAO's AbstractDao. bindValues writes the getters into statement parameters 1 to 3, and
 * readEntity reads the columns back from a cursor offset in the same order. updateKeyAfterInsert
 * copies the row id SQLite assigns back into the entity, so the three Property ordinals, the
 * table's column order and these positions must match.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.SeenNewsBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class SeenNewsBeanDao extends AbstractDao<SeenNewsBean, Long> {

    public static final String TABLENAME = "SEEN_NEWS_BEAN";

    /**
     * Properties of entity SeenNewsBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
    }

    public SeenNewsBeanDao(DaoConfig config) {
        super(config);
    }

    public SeenNewsBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TITLE and URL have no uniqueness rule, so the same url can be stored in many rows, each
        // with its own id.
        db.execSQL("CREATE TABLE " + constraint + "\"SEEN_NEWS_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "\"TITLE\" TEXT," + // 1: title
                "\"URL\" TEXT);"); // 2: url
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SEEN_NEWS_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SeenNewsBean entity) {
        // Clearing keeps a reused statement from carrying over the previous entity's title or url
        // when this entity's value is null.
        stmt.clearBindings();

        // With a null id, parameter 1 stays NULL and SQLite picks the id. A set id writes that
        // exact key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SeenNewsBean entity) {
        // Same three bindings as the DatabaseStatement overload, for a raw Android statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at offset + 0 because Id has ordinal 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public SeenNewsBean readEntity(Cursor cursor, int offset) {
        // Offsets 0 to 2 follow the Property ordinals, and a NULL column gives null in the bean.
        SeenNewsBean entity = new SeenNewsBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // url
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SeenNewsBean entity, int offset) {
        // Same reads as the constructing overload, written through setters into an existing
        // instance.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(SeenNewsBean entity, long rowId) {
        // For example, a new row given id 15 sets id 15 on the entity, and 15 is returned as the
        // key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SeenNewsBean entity) {
        // A null entity returns a null key.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SeenNewsBean entity) {
        // Needs a non-null entity. A null id means no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
