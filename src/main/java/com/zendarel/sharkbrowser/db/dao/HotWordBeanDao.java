/*
 * Maps HotWordBean objects to rows of the HOT_WORD_BEAN SQLite table for the greenDAO base class,
 * which calls these methods during inserts, updates, queries and deletes. Column order has to
 * agree in four places: the Properties ordinals, the CREATE TABLE column list, the bind indexes
 * (ordinal plus one) and the cursor offsets in readEntity. The row id that SQLite assigns flows
 * back into the entity through updateKeyAfterInsert.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.HotWordBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
* DAO for table "HOT_WORD_BEAN".
*/
public class HotWordBeanDao extends AbstractDao<HotWordBean, Long> {

    public static final String TABLENAME = "HOT_WORD_BEAN";

    /**
     * Properties of entity HotWordBean, mapping fields to column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, mapped to SQLite's "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Word = new Property(1, String.class, "word", false, "WORD");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
    }


    public HotWordBeanDao(DaoConfig config) {
        super(config);
    }
    
    public HotWordBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // WORD is UNIQUE, so a plain insert of a word already stored fails with a constraint
        // error. An insert with a null _id lets AUTOINCREMENT pick the row id.
        db.execSQL("CREATE TABLE " + constraint + "\"HOT_WORD_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"WORD\" TEXT UNIQUE ," + // 1: word
                "\"URL\" TEXT);"); // 2: url
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HOT_WORD_BEAN\"";
        db.execSQL(sql);
    }

    /**
     * Fills a reused insert or update statement. clearBindings runs first so that a null field
     * leaves its parameter NULL instead of keeping the previous entity's value. The bind index is
     * the property ordinal plus one, so word goes to parameter 2. The SQLiteStatement overload
     * below must bind the same columns in the same order.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, HotWordBean entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
 
        String word = entity.getWord();
        if (word != null) {
            stmt.bindString(2, word);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, HotWordBean entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String word = entity.getWord();
        if (word != null) {
            stmt.bindString(2, word);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Offset is the cursor column where this entity's columns begin. With offset 3, id is read
     * from column 3, word from 4 and url from 5, and each NULL column gives a null field.
     */
    @Override
    public HotWordBean readEntity(Cursor cursor, int offset) {
        HotWordBean entity = new HotWordBean(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // word
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // url
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, HotWordBean entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setWord(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /**
     * Stores the row id returned by the insert as the entity's id, so a later update or delete of
     * the same object targets that row.
     */
    @Override
    protected final Long updateKeyAfterInsert(HotWordBean entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(HotWordBean entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * greenDAO's save uses this to choose between update (key present) and insert (key null).
     */
    @Override
    public boolean hasKey(HotWordBean entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
