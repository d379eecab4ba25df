/*
 * Maps NovelBean objects to the ten columns of the NOVEL_BEAN table for the greenDAO base class,
 * which calls these methods for inserts, updates, queries and deletes. The primary key is localId,
 * stored in SQLite's "_id" column. The separate id field is an ordinary nullable ID column and
 * plays no part in keying. The Properties ordinals, the CREATE TABLE order, the bind indexes
 * (ordinal plus one) and the readEntity offsets must stay aligned. The four primitive int fields
 * are always written and read without null checks. Nullable fields are skipped on binding when
 * null.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.NovelBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
* DAO for table "NOVEL_BEAN".
*/
public class NovelBeanDao extends AbstractDao<NovelBean, Long> {

    public static final String TABLENAME = "NOVEL_BEAN";

    /**
     * Properties of entity NovelBean, mapping fields to column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 holds the primary key, and ordinal 1 holds the unrelated id value; the two
         * must not be confused when building queries.
         */
        public final static Property LocalId = new Property(0, Long.class, "localId", true, "_id");
        public final static Property Id = new Property(1, Long.class, "id", false, "ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Url = new Property(3, String.class, "url", false, "URL");
        public final static Property Logo = new Property(4, String.class, "logo", false, "LOGO");
        /**
         * Allowdel, sortNumber, currentPageIndex and state are primitive ints, which is why their
         * columns are NOT NULL.
         */
        public final static Property Allowdel = new Property(5, int.class, "allowdel", false, "ALLOWDEL");
        public final static Property SortNumber = new Property(6, int.class, "sortNumber", false, "SORT_NUMBER");
        public final static Property CurrentReadChapterUrl = new Property(7, String.class, "currentReadChapterUrl", false, "CURRENT_READ_CHAPTER_URL");
        public final static Property CurrentPageIndex = new Property(8, int.class, "currentPageIndex", false, "CURRENT_PAGE_INDEX");
        public final static Property State = new Property(9, int.class, "state", false, "STATE");
    }


    public NovelBeanDao(DaoConfig config) {
        super(config);
    }
    
    public NovelBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Ten columns in ordinal order. Only _id has a key constraint, so duplicate ID values are
        // accepted. IF NOT EXISTS leaves an existing table unchanged.
        db.execSQL("CREATE TABLE " + constraint + "\"NOVEL_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: localId
                "\"ID\" INTEGER," + // 1: id
                "\"NAME\" TEXT," + // 2: name
                "\"URL\" TEXT," + // 3: url
                "\"LOGO\" TEXT," + // 4: logo
                "\"ALLOWDEL\" INTEGER NOT NULL ," + // 5: allowdel
                "\"SORT_NUMBER\" INTEGER NOT NULL ," + // 6: sortNumber
                "\"CURRENT_READ_CHAPTER_URL\" TEXT," + // 7: currentReadChapterUrl
                "\"CURRENT_PAGE_INDEX\" INTEGER NOT NULL ," + // 8: currentPageIndex
                "\"STATE\" INTEGER NOT NULL );"); // 9: state
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is false and the table is absent, execSQL throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOVEL_BEAN\"";
        db.execSQL(sql);
    }

    /**
     * Binds parameters 1 to 10 at the property ordinal plus one, so localId goes to parameter 1,
     * id to 2 and state to 10. clearBindings runs first on the reused statement, so a skipped null
     * field stays NULL instead of keeping the previous entity's value. A null localId lets
     * AUTOINCREMENT assign _id.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, NovelBean entity) {
        stmt.clearBindings();
 
        Long localId = entity.getLocalId();
        if (localId != null) {
            stmt.bindLong(1, localId.longValue());
        }
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(2, id.longValue());
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(4, url);
        }
 
        String logo = entity.getLogo();
        if (logo != null) {
            stmt.bindString(5, logo);
        }
        // The primitive fields are bound unconditionally and widened from int to long, so a value
        // of 0 is stored as 0, never NULL.
        stmt.bindLong(6, entity.getAllowdel());
        stmt.bindLong(7, entity.getSortNumber());
 
        String currentReadChapterUrl = entity.getCurrentReadChapterUrl();
        if (currentReadChapterUrl != null) {
            stmt.bindString(8, currentReadChapterUrl);
        }
        stmt.bindLong(9, entity.getCurrentPageIndex());
        stmt.bindLong(10, entity.getState());
    }

    /**
     * Must mirror the DatabaseStatement overload above, index for index.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, NovelBean entity) {
        stmt.clearBindings();
 
        Long localId = entity.getLocalId();
        if (localId != null) {
            stmt.bindLong(1, localId);
        }
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(2, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(4, url);
        }
 
        String logo = entity.getLogo();
        if (logo != null) {
            stmt.bindString(5, logo);
        }
        stmt.bindLong(6, entity.getAllowdel());
        stmt.bindLong(7, entity.getSortNumber());
 
        String currentReadChapterUrl = entity.getCurrentReadChapterUrl();
        if (currentReadChapterUrl != null) {
            stmt.bindString(8, currentReadChapterUrl);
        }
        stmt.bindLong(9, entity.getCurrentPageIndex());
        stmt.bindLong(10, entity.getState());
    }

    /**
     * Reads the localId key from the first column of this entity's block, returning null when it
     * is NULL.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Reads ten consecutive columns starting at offset. With offset 0, localId comes from column
     * 0, id from 1 and state from 9. The four int columns use getInt without isNull, which relies
     * on their NOT NULL constraint.
     */
    @Override
    public NovelBean readEntity(Cursor cursor, int offset) {
        NovelBean entity = new NovelBean(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // localId
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // url
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // logo
            cursor.getInt(offset + 5), // allowdel
            cursor.getInt(offset + 6), // sortNumber
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // currentReadChapterUrl
            cursor.getInt(offset + 8), // currentPageIndex
            cursor.getInt(offset + 9) // state
        );
        return entity;
    }
     
    /**
     * Refreshes an existing object in place. Every field is overwritten, so NULL columns clear the
     * matching fields.
     */
    @Override
    public void readEntity(Cursor cursor, NovelBean entity, int offset) {
        entity.setLocalId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLogo(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAllowdel(cursor.getInt(offset + 5));
        entity.setSortNumber(cursor.getInt(offset + 6));
        entity.setCurrentReadChapterUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCurrentPageIndex(cursor.getInt(offset + 8));
        entity.setState(cursor.getInt(offset + 9));
     }
    
    /**
     * The new row id goes into localId, not id. An id value set by the caller is stored unchanged.
     */
    @Override
    protected final Long updateKeyAfterInsert(NovelBean entity, long rowId) {
        entity.setLocalId(rowId);
        return rowId;
    }
    
    /**
     * Keys on localId, returning null for a null entity.
     */
    @Override
    public Long getKey(NovelBean entity) {
        if(entity != null) {
            return entity.getLocalId();
        } else {
            return null;
        }
    }

    /**
     * An entity with id 42 but a null localId has no key here, so greenDAO's save would insert it
     * as a new row rather than update.
     */
    @Override
    public boolean hasKey(NovelBean entity) {
        return entity.getLocalId() != null;
    }

    /**
     * Marks the entity as mutable for the base class, which updateKeyAfterInsert and the in-place
     * readEntity need because both use setters.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
