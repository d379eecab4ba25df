/*
 * Maps LocalNovelBean objects to the six columns of the LOCAL_NOVEL_BEAN table for the greenDAO
 * base class, which drives every insert, update, query and delete through these methods. The
 * Properties ordinals, the CREATE TABLE column order, the bind indexes (ordinal plus one) and the
 * readEntity offsets must stay aligned; changing one without the others shifts values into the
 * wrong columns. Nullable text fields are skipped when null. The primitive allowdel is always
 * written and read. After an insert, the SQLite row id is copied into the entity's id.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.LocalNovelBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
* DAO for table "LOCAL_NOVEL_BEAN".
*/
public class LocalNovelBeanDao extends AbstractDao<LocalNovelBean, Long> {

    public static final String TABLENAME = "LOCAL_NOVEL_BEAN";

    /**
     * Properties of entity LocalNovelBean, mapping fields to column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property LocalPath = new Property(2, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property RenamePath = new Property(3, String.class, "renamePath", false, "RENAME_PATH");
        /**
         * Allowdel is a primitive int, which is why its column is declared NOT NULL and why it is
         * bound and read without null checks.
         */
        public final static Property Allowdel = new Property(4, int.class, "allowdel", false, "ALLOWDEL");
        public final static Property Action = new Property(5, String.class, "action", false, "ACTION");
    }


    public LocalNovelBeanDao(DaoConfig config) {
        super(config);
    }
    
    public LocalNovelBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With IF NOT EXISTS, an existing table is left exactly as it is, even if its columns
        // differ from this list.
        db.execSQL("CREATE TABLE " + constraint + "\"LOCAL_NOVEL_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"LOCAL_PATH\" TEXT," + // 2: localPath
                "\"RENAME_PATH\" TEXT," + // 3: renamePath
                "\"ALLOWDEL\" INTEGER NOT NULL ," + // 4: allowdel
                "\"ACTION\" TEXT);"); // 5: action
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is false and the table is absent, execSQL throws instead of doing nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCAL_NOVEL_BEAN\"";
        db.execSQL(sql);
    }

    /**
     * Binds parameters 1 to 6 in ordinal-plus-one order. clearBindings comes first because the
     * statement is reused, so a null name, path or action stays NULL rather than keeping an
     * earlier entity's value. A null id lets AUTOINCREMENT assign the key on insert.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, LocalNovelBean entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(3, localPath);
        }
 
        String renamePath = entity.getRenamePath();
        if (renamePath != null) {
            stmt.bindString(4, renamePath);
        }
        // Bound unconditionally, and an int value is widened to long, so 0 is stored as 0 and
        // never as NULL.
        stmt.bindLong(5, entity.getAllowdel());
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(6, action);
        }
    }

    /**
     * Must mirror the DatabaseStatement overload above, binding the same columns at the same
     * indexes.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, LocalNovelBean entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(3, localPath);
        }
 
        String renamePath = entity.getRenamePath();
        if (renamePath != null) {
            stmt.bindString(4, renamePath);
        }
        stmt.bindLong(5, entity.getAllowdel());
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(6, action);
        }
    }

    /**
     * Reads only the key column at the given offset, returning null when _id is NULL.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new entity from the six columns that start at offset; with offset 0, _id is column
     * 0 and action is column 5. Allowdel uses getInt without an isNull check, which relies on its
     * NOT NULL column.
     */
    @Override
    public LocalNovelBean readEntity(Cursor cursor, int offset) {
        LocalNovelBean entity = new LocalNovelBean(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // localPath
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // renamePath
            cursor.getInt(offset + 4), // allowdel
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // action
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing object in place, so a NULL column sets the matching
     * field to null.
     */
    @Override
    public void readEntity(Cursor cursor, LocalNovelBean entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLocalPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRenamePath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAllowdel(cursor.getInt(offset + 4));
        entity.setAction(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /**
     * Copies the autoincrement row id into the entity, so a save right after an insert finds a key
     * and performs an update.
     */
    @Override
    protected final Long updateKeyAfterInsert(LocalNovelBean entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Returns null for a null entity instead of throwing.
     */
    @Override
    public Long getKey(LocalNovelBean entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * greenDAO's save uses this to choose between update (id present) and insert (id null).
     */
    @Override
    public boolean hasKey(LocalNovelBean entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
