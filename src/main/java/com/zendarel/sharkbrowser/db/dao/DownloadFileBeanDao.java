/*
 * Maps DownloadFileBean objects to and from the DOWNLOAD_FILE_BEAN SQLite table for greenDAO.
 * createTable and dropTable issue the DDL. AbstractDao then calls bindValues to fill insert and
 * update statements from an entity, readEntity and readKey to rebuild entities from cursor rows,
 * and updateKeyAfterInsert to copy the new row id back. All of these depend on one column order,
 * shared by Properties, the CREATE TABLE text, the statement parameter positions and the cursor
 * offsets, so adding or moving a column means changing all four together.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.DownloadFileBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class DownloadFileBeanDao extends AbstractDao<DownloadFileBean, Long> {

    public static final String TABLENAME = "DOWNLOAD_FILE_BEAN";

    /**
     * Properties of entity DownloadFileBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the ordinal: the column is read at cursor offset +
         * ordinal and bound at statement parameter ordinal + 1, so Url (1) is read at offset + 1
         * and bound at parameter 2.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        public final static Property DownloadName = new Property(2, String.class, "downloadName", false, "DOWNLOAD_NAME");
        public final static Property LocalPath = new Property(3, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property Thumbnail = new Property(4, String.class, "thumbnail", false, "THUMBNAIL");
        /**
         * Properties typed with primitives (int, long) match NOT NULL columns and are bound
         * unconditionally; the String and Long ones are nullable and are bound only when non-null.
         */
        public final static Property State = new Property(5, int.class, "state", false, "STATE");
        public final static Property FileGroup = new Property(6, String.class, "fileGroup", false, "FILE_GROUP");
        public final static Property TotalSize = new Property(7, long.class, "totalSize", false, "TOTAL_SIZE");
        public final static Property CurrentSize = new Property(8, long.class, "currentSize", false, "CURRENT_SIZE");
        public final static Property CreateDateTimeStamp = new Property(9, long.class, "createDateTimeStamp", false, "CREATE_DATE_TIME_STAMP");
        public final static Property CreateTime = new Property(10, String.class, "createTime", false, "CREATE_TIME");
        public final static Property IsSee = new Property(11, int.class, "isSee", false, "IS_SEE");
        public final static Property InnerM3u8Url = new Property(12, String.class, "innerM3u8Url", false, "INNER_M3U8_URL");
    }

    public DownloadFileBeanDao(DaoConfig config) {
        super(config);
    }

    public DownloadFileBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Passing true turns the statement into a no-op when the table already exists, instead of
        // an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every identifier is double-quoted so it is taken literally as a name; _id is INTEGER
        // PRIMARY KEY AUTOINCREMENT, so inserting a NULL id makes SQLite assign a fresh row id
        // that is not reused after deletions.
        db.execSQL("CREATE TABLE " + constraint + "\"DOWNLOAD_FILE_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "\"URL\" TEXT," + // 1: url
                "\"DOWNLOAD_NAME\" TEXT," + // 2: downloadName
                "\"LOCAL_PATH\" TEXT," + // 3: localPath
                "\"THUMBNAIL\" TEXT," + // 4: thumbnail
                "\"STATE\" INTEGER NOT NULL," + // 5: state
                "\"FILE_GROUP\" TEXT," + // 6: fileGroup
                "\"TOTAL_SIZE\" INTEGER NOT NULL," + // 7: totalSize
                "\"CURRENT_SIZE\" INTEGER NOT NULL," + // 8: currentSize
                "\"CREATE_DATE_TIME_STAMP\" INTEGER NOT NULL," + // 9: createDateTimeStamp
                "\"CREATE_TIME\" TEXT," + // 10: createTime
                "\"IS_SEE\" INTEGER NOT NULL," + // 11: isSee
                "\"INNER_M3U8_URL\" TEXT);"); // 12: innerM3u8Url
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes SQLite raise an error
        // through execSQL.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWNLOAD_FILE_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DownloadFileBean entity) {
        // Clearing first matters because the statement is reused: a parameter left unbound is
        // NULL, so a null field below is written as NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, which lets the AUTOINCREMENT key choose the row id on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }

        String downloadName = entity.getDownloadName();
        if (downloadName != null) {
            stmt.bindString(3, downloadName);
        }

        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(4, localPath);
        }

        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(5, thumbnail);
        }
        // Primitive getters cannot return null, so the NOT NULL columns (state, sizes, timestamp,
        // isSee) are bound every time.
        stmt.bindLong(6, entity.getState());

        String fileGroup = entity.getFileGroup();
        if (fileGroup != null) {
            stmt.bindString(7, fileGroup);
        }
        stmt.bindLong(8, entity.getTotalSize());
        stmt.bindLong(9, entity.getCurrentSize());
        stmt.bindLong(10, entity.getCreateDateTimeStamp());

        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(11, createTime);
        }
        stmt.bindLong(12, entity.getIsSee());

        String innerM3u8Url = entity.getInnerM3u8Url();
        if (innerM3u8Url != null) {
            stmt.bindString(13, innerM3u8Url);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload but on Android's SQLiteStatement; both must
     * keep identical parameter positions, or rows written through one path would read back shifted
     * by column.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DownloadFileBean entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }

        String downloadName = entity.getDownloadName();
        if (downloadName != null) {
            stmt.bindString(3, downloadName);
        }

        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(4, localPath);
        }

        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(5, thumbnail);
        }
        stmt.bindLong(6, entity.getState());

        String fileGroup = entity.getFileGroup();
        if (fileGroup != null) {
            stmt.bindString(7, fileGroup);
        }
        stmt.bindLong(8, entity.getTotalSize());
        stmt.bindLong(9, entity.getCurrentSize());
        stmt.bindLong(10, entity.getCreateDateTimeStamp());

        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(11, createTime);
        }
        stmt.bindLong(12, entity.getIsSee());

        String innerM3u8Url = entity.getInnerM3u8Url();
        if (innerM3u8Url != null) {
            stmt.bindString(13, innerM3u8Url);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column; offset lets the entity's columns start partway into a wider
        // cursor row, such as one from a join.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DownloadFileBean readEntity(Cursor cursor, int offset) {
        // Nullable columns are tested with isNull first so SQL NULL becomes Java null; the
        // primitive columns are read directly because the schema forbids NULL there.
        DownloadFileBean entity = new DownloadFileBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // url
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // downloadName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // localPath
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // thumbnail
            cursor.getInt(offset + 5), // state
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // fileGroup
            cursor.getLong(offset + 7), // totalSize
            cursor.getLong(offset + 8), // currentSize
            cursor.getLong(offset + 9), // createDateTimeStamp
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // createTime
            cursor.getInt(offset + 11), // isSee
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // innerM3u8Url
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DownloadFileBean entity, int offset) {
        // Refills an existing instance in place with the same offsets as the constructor path,
        // overwriting every field including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDownloadName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLocalPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setThumbnail(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setState(cursor.getInt(offset + 5));
        entity.setFileGroup(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTotalSize(cursor.getLong(offset + 7));
        entity.setCurrentSize(cursor.getLong(offset + 8));
        entity.setCreateDateTimeStamp(cursor.getLong(offset + 9));
        entity.setCreateTime(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setIsSee(cursor.getInt(offset + 11));
        entity.setInnerM3u8Url(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    @Override
    protected final Long updateKeyAfterInsert(DownloadFileBean entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so an object inserted with a
        // null id then reports hasKey() true; for example, a first insert into an empty table
        // returns rowId 1 and calls setId(1).
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DownloadFileBean entity) {
        // Null-safe: a null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DownloadFileBean entity) {
        // Requires a non-null entity; unlike getKey, it dereferences the argument directly.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true reports that entities of this type can be changed through setters, which
        // updateKeyAfterInsert and the in-place readEntity rely on.
        return true;
    }

}
