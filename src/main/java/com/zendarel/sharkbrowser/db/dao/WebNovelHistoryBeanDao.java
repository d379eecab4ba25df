/*
 * Stores WebNovelHistoryBean objects in an eight-column SQLite table through greenDAO's
 * AbstractDao. bindValues copies fields into a statement at positions one to eight. The readEntity
 * methods and readKey read the same columns back from a cursor starting at a given offset, and
 * updateKeyAfterInsert records the row id that SQLite gives a new row. Every field here is an
 * object type, so each one, including updateTime and color, is bound only when non-null and read
 * back as null from a NULL column.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.WebNovelHistoryBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class WebNovelHistoryBeanDao extends AbstractDao<WebNovelHistoryBean, Long> {

    public static final String TABLENAME = "WEB_NOVEL_HISTORY_BEAN";

    /**
     * Properties of entity WebNovelHistoryBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BookId = new Property(1, String.class, "bookId", false, "BOOK_ID");
        public final static Property BookName = new Property(2, String.class, "bookName", false, "BOOK_NAME");
        public final static Property ChapterUrl = new Property(3, String.class, "chapterUrl", false, "CHAPTER_URL");
        /**
         * UpdateTime is Long.class here, so unlike a primitive long it can be null, matching the
         * UPDATE_TIME column created without NOT NULL.
         */
        public final static Property UpdateTime = new Property(4, Long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property State = new Property(5, String.class, "state", false, "STATE");
        public final static Property FaviconUrl = new Property(6, String.class, "faviconUrl", false, "FAVICON_URL");
        public final static Property Color = new Property(7, Integer.class, "color", false, "COLOR");
    }

    public WebNovelHistoryBeanDao(DaoConfig config) {
        super(config);
    }

    public WebNovelHistoryBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // An empty constraint produces a plain CREATE TABLE, which fails if the table already
        // exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"WEB_NOVEL_HISTORY_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "\"BOOK_ID\" TEXT," + // 1: bookId
                "\"BOOK_NAME\" TEXT," + // 2: bookName
                "\"CHAPTER_URL\" TEXT," + // 3: chapterUrl
                "\"UPDATE_TIME\" INTEGER," + // 4: updateTime
                "\"STATE\" TEXT," + // 5: state
                "\"FAVICON_URL\" TEXT," + // 6: faviconUrl
                "\"COLOR\" INTEGER);"); // 7: color
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists, dropping a table that is not there raises an SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WEB_NOVEL_HISTORY_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WebNovelHistoryBean entity) {
        // Clearing first turns every unbound position into NULL, and that is how null fields reach
        // the table, given the null checks below.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id is left as NULL so that SQLite assigns the AUTOINCREMENT key, which
            // updateKeyAfterInsert later writes back.
            stmt.bindLong(1, id);
        }

        String bookId = entity.getBookId();
        if (bookId != null) {
            stmt.bindString(2, bookId);
        }

        String bookName = entity.getBookName();
        if (bookName != null) {
            stmt.bindString(3, bookName);
        }

        String chapterUrl = entity.getChapterUrl();
        if (chapterUrl != null) {
            stmt.bindString(4, chapterUrl);
        }

        Long updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            // The Long is unboxed only after the null check, because unboxing a null Long would
            // throw NullPointerException.
            stmt.bindLong(5, updateTime);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(6, state);
        }

        String faviconUrl = entity.getFaviconUrl();
        if (faviconUrl != null) {
            stmt.bindString(7, faviconUrl);
        }

        Integer color = entity.getColor();
        if (color != null) {
            // The Integer color is unboxed and widened to long for bindLong, and SQLite keeps it
            // as an INTEGER.
            stmt.bindLong(8, color);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WebNovelHistoryBean entity) {
        // Uses the same positions as the DatabaseStatement overload and must stay in step with it,
        // so both statement types write identical rows.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String bookId = entity.getBookId();
        if (bookId != null) {
            stmt.bindString(2, bookId);
        }

        String bookName = entity.getBookName();
        if (bookName != null) {
            stmt.bindString(3, bookName);
        }

        String chapterUrl = entity.getChapterUrl();
        if (chapterUrl != null) {
            stmt.bindString(4, chapterUrl);
        }

        Long updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindLong(5, updateTime);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(6, state);
        }

        String faviconUrl = entity.getFaviconUrl();
        if (faviconUrl != null) {
            stmt.bindString(7, faviconUrl);
        }

        Integer color = entity.getColor();
        if (color != null) {
            stmt.bindLong(8, color);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // With offset 0, the key comes from column 0, the _id column; a NULL there gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public WebNovelHistoryBean readEntity(Cursor cursor, int offset) {
        // Each argument checks isNull first, so a NULL column comes back as null rather than as
        // whatever getLong or getInt would return for it. With offset 0, state is read from column
        // 5 and color from column 7.
        WebNovelHistoryBean entity = new WebNovelHistoryBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // bookId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // bookName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // chapterUrl
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // updateTime
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // state
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // faviconUrl
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7) // color
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, WebNovelHistoryBean entity, int offset) {
        // Refills an existing instance with the same column mapping as the constructor form; each
        // setter receives null for a NULL column.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBookId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBookName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setChapterUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUpdateTime(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setState(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFaviconUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setColor(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(WebNovelHistoryBean entity, long rowId) {
        // Makes the inserted entity carry its database key; if SQLite returns row id 3, the
        // entity's id becomes 3 and 3 is returned.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(WebNovelHistoryBean entity) {
        if (entity != null) {
            // Returns the id as stored on the entity, which is null before the first insert unless
            // the caller set one.
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(WebNovelHistoryBean entity) {
        // The entity must be non-null. The result is true once an id is set, either by the caller
        // or by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
