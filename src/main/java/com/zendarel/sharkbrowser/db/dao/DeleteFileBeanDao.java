/*
 * Maps DeleteFileBean objects to rows of a three-column table keyed by a text id. createTable and
 * dropTable manage the schema. The two bindValues methods write an entity's fields into statement
 * parameters in column order, and readKey and the readEntity methods rebuild keys and entities
 * from a cursor, starting at a column offset. The key is the string id held by the entity, not a
 * row id generated by the database, so the id must be set before insert to satisfy the NOT NULL
 * primary key.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.DeleteFileBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "DELETE_FILE_BEAN".
*/
public class DeleteFileBeanDao extends AbstractDao<DeleteFileBean, String> {

    public static final String TABLENAME = "DELETE_FILE_BEAN";

    /**
     * Properties of entity DeleteFileBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 together with the true primary-key flag matches readKey reading column
         * offset+0. Each ordinal must equal the position used in readEntity and one less than the
         * parameter index in bindValues.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property OriginalPath = new Property(1, String.class, "originalPath", false, "ORIGINAL_PATH");
        public final static Property RecyclePath = new Property(2, String.class, "recyclePath", false, "RECYCLE_PATH");
    }


    public DeleteFileBeanDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * This is the constructor DaoSession calls, which ties the DAO to the session that registers
     * it.
     */
    public DeleteFileBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table and its rows are kept. With false, a second
        // call fails because the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DELETE_FILE_BEAN\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"ORIGINAL_PATH\" TEXT," + // 1: originalPath
                "\"RECYCLE_PATH\" TEXT);"); // 2: recyclePath
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DELETE_FILE_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeleteFileBean entity) {
        // clearBindings() resets every parameter to NULL because statements are reused. A field
        // that is null here is then not bound and is written as NULL instead of the previous
        // entity's value.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            // Parameter indexes start at 1, one above the Property ordinal: id binds to 1,
            // originalPath to 2 and recyclePath to 3.
            stmt.bindString(1, id);
        }
 
        String originalPath = entity.getOriginalPath();
        if (originalPath != null) {
            stmt.bindString(2, originalPath);
        }
 
        String recyclePath = entity.getRecyclePath();
        if (recyclePath != null) {
            stmt.bindString(3, recyclePath);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DeleteFileBean entity) {
        // Same binding as above for the platform SQLiteStatement type. If a column is added, both
        // methods must change together.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String originalPath = entity.getOriginalPath();
        if (originalPath != null) {
            stmt.bindString(2, originalPath);
        }
 
        String recyclePath = entity.getRecyclePath();
        if (recyclePath != null) {
            stmt.bindString(3, recyclePath);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row. It is 0 for a plain
        // select; with an offset of 3, for example, the id is read from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public DeleteFileBean readEntity(Cursor cursor, int offset) {
        DeleteFileBean entity = new DeleteFileBean(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // originalPath
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // recyclePath
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DeleteFileBean entity, int offset) {
        // Fills an object that is already in memory, overwriting all three fields. A NULL column
        // sets the field to null instead of keeping its old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setOriginalPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRecyclePath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final String updateKeyAfterInsert(DeleteFileBean entity, long rowId) {
        // The row id from insert is ignored because the key is the text id. The key returned is
        // whatever id the entity already holds.
        return entity.getId();
    }
    
    @Override
    public String getKey(DeleteFileBean entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DeleteFileBean entity) {
        // An entity whose id is null counts as having no key. The entity itself must not be null
        // here, unlike in getKey.
        return entity.getId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
