/*
 * Maps BookmarkBean objects to rows of the BOOKMARK_BEAN SQLite table through greenDAO's
 * AbstractDao with a Long key. Writing goes through the two bindValues methods, which put each
 * non-null field into a numbered statement parameter; reading goes through readKey and the two
 * readEntity methods, which take columns from a cursor starting at an offset. Column position is
 * the shared contract: the CREATE TABLE order, the bind indices (one higher, since SQL parameters
 * count from 1), the cursor offsets and the Properties ordinals must all agree. After an insert,
 * updateKeyAfterInsert writes the new row id back into the entity.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.BookmarkBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class BookmarkBeanDao extends AbstractDao<BookmarkBean, Long> {
    /**
     * Same name as the quoted literal in createTable and dropTable; those are separate strings, so
     * renaming the table means changing all three.
     */
    public static final String TABLENAME = "BOOKMARK_BEAN";

    public BookmarkBeanDao(DaoConfig config) {
        super(config);
    }

    public BookmarkBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    public boolean hasKey(BookmarkBean entity) {
        // Only a non-null id counts as a key, so a new bookmark with a null id is inserted as a
        // fresh row and gets its id from SQLite.
        return entity.getId() != null;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset+0 is _id; a NULL there gives null instead of 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BookmarkBean entity) {
        // The statement is reused across entities and null fields skip their bind, so clearing
        // first makes those parameters NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, and SQLite assigns the next row id to an INTEGER
        // PRIMARY KEY column given NULL.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String userWebID = entity.getUserWebID();
        if (userWebID != null) {
            stmt.bindString(2, userWebID);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(4, url);
        }
 
        String saveDate = entity.getSaveDate();
        if (saveDate != null) {
            stmt.bindString(5, saveDate);
        }
 
        String faviconUrl = entity.getFaviconUrl();
        if (faviconUrl != null) {
            stmt.bindString(6, faviconUrl);
        }
 
        String classDate = entity.getClassDate();
        if (classDate != null) {
            stmt.bindString(7, classDate);
        }
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(8, action);
        }
 
        String folderID = entity.getFolderID();
        if (folderID != null) {
            stmt.bindString(9, folderID);
        }
 
        Integer color = entity.getColor();
        if (color != null) {
            // The Integer widens to long here and is read back with getInt in readEntity.
            stmt.bindLong(10, color);
        }
 
        String lastModified = entity.getLastModified();
        if (lastModified != null) {
            stmt.bindString(11, lastModified);
        }
 
        Boolean isTop = entity.getIsTop();
        if (isTop != null) {
            // Booleans go into the INTEGER columns as 1 or 0; e.g. isTop true binds 1L to
            // parameter 12, and readEntity turns any nonzero value back into true.
            stmt.bindLong(12, isTop ? 1L : 0L);
        }
 
        Boolean isFolder = entity.getIsFolder();
        if (isFolder != null) {
            stmt.bindLong(13, isFolder ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BookmarkBean entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String userWebID = entity.getUserWebID();
        if (userWebID != null) {
            stmt.bindString(2, userWebID);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(4, url);
        }
 
        String saveDate = entity.getSaveDate();
        if (saveDate != null) {
            stmt.bindString(5, saveDate);
        }
 
        String faviconUrl = entity.getFaviconUrl();
        if (faviconUrl != null) {
            stmt.bindString(6, faviconUrl);
        }
 
        String classDate = entity.getClassDate();
        if (classDate != null) {
            stmt.bindString(7, classDate);
        }
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(8, action);
        }
 
        String folderID = entity.getFolderID();
        if (folderID != null) {
            stmt.bindString(9, folderID);
        }
 
        Integer color = entity.getColor();
        if (color != null) {
            stmt.bindLong(10, color);
        }
 
        String lastModified = entity.getLastModified();
        if (lastModified != null) {
            stmt.bindString(11, lastModified);
        }
 
        Boolean isTop = entity.getIsTop();
        if (isTop != null) {
            stmt.bindLong(12, isTop ? 1L: 0L);
        }
 
        Boolean isFolder = entity.getIsFolder();
        if (isFolder != null) {
            stmt.bindLong(13, isFolder ? 1L: 0L);
        }
    }

    @Override
    protected final Long updateKeyAfterInsert(BookmarkBean entity, long rowId) {
        // Stores the row id SQLite assigned, e.g. 42, in the entity so a later update or delete by
        // key reaches this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public BookmarkBean readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first so SQL NULL becomes Java null rather than 0 or
        // false; e.g. IS_TOP NULL gives isTop null, 0 gives false and 1 gives true. The offset
        // lets these columns start partway into a cursor row.
        BookmarkBean entity = new BookmarkBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userWebID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // url
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // saveDate
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // faviconUrl
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // classDate
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // action
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // folderID
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // color
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // lastModified
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isTop
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0 // isFolder
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, BookmarkBean entity, int offset) {
        // Overwrites every field of an existing entity, so a NULL column sets that field to null
        // rather than keeping its old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserWebID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSaveDate(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFaviconUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setClassDate(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAction(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFolderID(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setColor(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setLastModified(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setIsTop(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setIsFolder(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
     }
    
    @Override
    public Long getKey(BookmarkBean entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing on a table that already exists rather than
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // USER_WEB_ID is UNIQUE, so inserting a second row with the same non-null userWebID fails
        // with a constraint error; SQLite lets several rows hold NULL there. Dates are stored as
        // TEXT, not numbers.
        db.execSQL("CREATE TABLE " + constraint + "\"BOOKMARK_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_WEB_ID\" TEXT UNIQUE ," + // 1: userWebID
                "\"TITLE\" TEXT," + // 2: title
                "\"URL\" TEXT," + // 3: url
                "\"SAVE_DATE\" TEXT," + // 4: saveDate
                "\"FAVICON_URL\" TEXT," + // 5: faviconUrl
                "\"CLASS_DATE\" TEXT," + // 6: classDate
                "\"ACTION\" TEXT," + // 7: action
                "\"FOLDER_ID\" TEXT," + // 8: folderID
                "\"COLOR\" INTEGER," + // 9: color
                "\"LAST_MODIFIED\" TEXT," + // 10: lastModified
                "\"IS_TOP\" INTEGER," + // 11: isTop
                "\"IS_FOLDER\" INTEGER);"); // 12: isFolder
    }

    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists, dropping a table that is absent is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BOOKMARK_BEAN\"";
        db.execSQL(sql);
    }

    /**
     * Each ordinal is the column index that readEntity adds to its offset, the fourth argument
     * marks Id alone as the primary key, and the last argument must match the column name in
     * createTable.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserWebID = new Property(1, String.class, "userWebID", false, "USER_WEB_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Url = new Property(3, String.class, "url", false, "URL");
        public final static Property SaveDate = new Property(4, String.class, "saveDate", false, "SAVE_DATE");
        public final static Property FaviconUrl = new Property(5, String.class, "faviconUrl", false, "FAVICON_URL");
        public final static Property ClassDate = new Property(6, String.class, "classDate", false, "CLASS_DATE");
        public final static Property Action = new Property(7, String.class, "action", false, "ACTION");
        public final static Property FolderID = new Property(8, String.class, "folderID", false, "FOLDER_ID");
        public final static Property Color = new Property(9, Integer.class, "color", false, "COLOR");
        public final static Property LastModified = new Property(10, String.class, "lastModified", false, "LAST_MODIFIED");
        public final static Property IsTop = new Property(11, Boolean.class, "isTop", false, "IS_TOP");
        public final static Property IsFolder = new Property(12, Boolean.class, "isFolder", false, "IS_FOLDER");
    };
}
