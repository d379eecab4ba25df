/*
 * Maps WebAdBean objects to rows of WEB_AD_BEAN for greenDAO's AbstractDao, using seven columns:
 * the id plus six nullable text fields. When writing, the base DAO calls bindValues to fill
 * statement parameters 1 to 7 from the getters. When loading, it calls readEntity to build or
 * refill a bean from cursor columns offset to offset + 6. The column list in createTable, the
 * Property ordinals and these positions must stay in one order, because a shift in one puts values
 * in the wrong field. updateKeyAfterInsert stores the id SQLite assigns back into the entity.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.WebAdBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class WebAdBeanDao extends AbstractDao<WebAdBean, Long> {

    public static final String TABLENAME = "WEB_AD_BEAN";

    /**
     * Properties of entity WebAdBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the field's cursor offset, and its statement parameter is the ordinal
         * plus one. For example, Src at ordinal 4 binds to parameter 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Domain = new Property(1, String.class, "domain", false, "DOMAIN");
        public final static Property Tid = new Property(2, String.class, "tid", false, "TID");
        public final static Property Tag = new Property(3, String.class, "tag", false, "TAG");
        public final static Property Src = new Property(4, String.class, "src", false, "SRC");
        public final static Property Href = new Property(5, String.class, "href", false, "HREF");
        /**
         * Queries on this field must use the exact column name COTENT declared in createTable.
         */
        public final static Property Cotent = new Property(6, String.class, "cotent", false, "COTENT");
    }

    public WebAdBeanDao(DaoConfig config) {
        super(config);
    }

    public WebAdBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The six non-key columns are TEXT with no NOT NULL or UNIQUE rule, so the same domain can
        // appear in many rows.
        db.execSQL("CREATE TABLE " + constraint + "\"WEB_AD_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "\"DOMAIN\" TEXT," + // 1: domain
                "\"TID\" TEXT," + // 2: tid
                "\"TAG\" TEXT," + // 3: tag
                "\"SRC\" TEXT," + // 4: src
                "\"HREF\" TEXT," + // 5: href
                "\"COTENT\" TEXT);"); // 6: cotent
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping removes every stored row; ifExists avoids an error when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WEB_AD_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WebAdBean entity) {
        // Clearing first makes each null field below reach the database as NULL, rather than
        // keeping a value bound for the previous entity.
        stmt.clearBindings();

        // A null id is left unbound, so SQLite assigns one on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String domain = entity.getDomain();
        if (domain != null) {
            stmt.bindString(2, domain);
        }

        String tid = entity.getTid();
        if (tid != null) {
            stmt.bindString(3, tid);
        }

        String tag = entity.getTag();
        if (tag != null) {
            stmt.bindString(4, tag);
        }

        String src = entity.getSrc();
        if (src != null) {
            stmt.bindString(5, src);
        }

        String href = entity.getHref();
        if (href != null) {
            stmt.bindString(6, href);
        }

        String cotent = entity.getCotent();
        if (cotent != null) {
            stmt.bindString(7, cotent);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WebAdBean entity) {
        // Same seven bindings as the DatabaseStatement overload, for a raw Android statement; keep
        // both in step.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String domain = entity.getDomain();
        if (domain != null) {
            stmt.bindString(2, domain);
        }

        String tid = entity.getTid();
        if (tid != null) {
            stmt.bindString(3, tid);
        }

        String tag = entity.getTag();
        if (tag != null) {
            stmt.bindString(4, tag);
        }

        String src = entity.getSrc();
        if (src != null) {
            stmt.bindString(5, src);
        }

        String href = entity.getHref();
        if (href != null) {
            stmt.bindString(6, href);
        }

        String cotent = entity.getCotent();
        if (cotent != null) {
            stmt.bindString(7, cotent);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key, at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public WebAdBean readEntity(Cursor cursor, int offset) {
        // Every column is null-checked, so a NULL cell reaches the bean as null. Offsets 0 to 6
        // follow the Property ordinals.
        WebAdBean entity = new WebAdBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // domain
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // tid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // tag
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // src
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // href
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // cotent
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, WebAdBean entity, int offset) {
        // Same rules as the constructing overload, set into an existing instance through its
        // setters.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDomain(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTag(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSrc(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setHref(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCotent(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected final Long updateKeyAfterInsert(WebAdBean entity, long rowId) {
        // Stores SQLite's new row id (for example 3) in the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(WebAdBean entity) {
        // A null entity yields a null key.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(WebAdBean entity) {
        // Needs a non-null entity, unlike getKey. A null id counts as no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true marks WebAdBean as changeable in place, matching the setter-based
        // readEntity overload.
        return true;
    }

}
