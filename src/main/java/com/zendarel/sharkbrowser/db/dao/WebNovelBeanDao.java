/*
 * Stores WebNovelBean objects in a nine-column SQLite table through greenDAO's AbstractDao, along
 * the same path as the other DAOs. bindValues writes fields into a statement by position,
 * readEntity and readKey read them from a cursor at a column offset, and updateKeyAfterInsert
 * copies the new row id back after an insert. Two fields need conversion: the nullable Boolean
 * updated is stored as INTEGER 1 or 0, and updateTime is a primitive long in a NOT NULL column.
 * Apart from the id, all other fields are nullable strings.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.WebNovelBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class WebNovelBeanDao extends AbstractDao<WebNovelBean, Long> {

    public static final String TABLENAME = "WEB_NOVEL_BEAN";

    /**
     * Properties of entity WebNovelBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BookId = new Property(1, String.class, "bookId", false, "BOOK_ID");
        public final static Property BookName = new Property(2, String.class, "bookName", false, "BOOK_NAME");
        public final static Property ChapterUrl = new Property(3, String.class, "chapterUrl", false, "CHAPTER_URL");
        public final static Property CatalogUrl = new Property(4, String.class, "catalogUrl", false, "CATALOG_URL");
        public final static Property LastChapter = new Property(5, String.class, "lastChapter", false, "LAST_CHAPTER");
        /**
         * Updated is a Boolean object, so it can be true, false or null; UpdateTime is a primitive
         * long and so always has a value.
         */
        public final static Property Updated = new Property(6, Boolean.class, "updated", false, "UPDATED");
        public final static Property UpdateTime = new Property(7, long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property State = new Property(8, String.class, "state", false, "STATE");
    }

    public WebNovelBeanDao(DaoConfig config) {
        super(config);
    }

    public WebNovelBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The quoted column list must stay in Property ordinal order, because binding and reading
        // go by position, not by name.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"WEB_NOVEL_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "\"BOOK_ID\" TEXT," + // 1: bookId
                "\"BOOK_NAME\" TEXT," + // 2: bookName
                "\"CHAPTER_URL\" TEXT," + // 3: chapterUrl
                "\"CATALOG_URL\" TEXT," + // 4: catalogUrl
                "\"LAST_CHAPTER\" TEXT," + // 5: lastChapter
                "\"UPDATED\" INTEGER," + // 6: updated
                "\"UPDATE_TIME\" INTEGER NOT NULL," + // 7: updateTime
                "\"STATE\" TEXT);"); // 8: state
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WEB_NOVEL_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WebNovelBean entity) {
        // Resetting all parameters to NULL first means each nullable field skipped below is stored
        // as NULL on a reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Left unbound when null, so the AUTOINCREMENT key column gets a fresh row id from
            // SQLite.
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

        String catalogUrl = entity.getCatalogUrl();
        if (catalogUrl != null) {
            stmt.bindString(5, catalogUrl);
        }

        String lastChapter = entity.getLastChapter();
        if (lastChapter != null) {
            stmt.bindString(6, lastChapter);
        }

        Boolean updated = entity.getUpdated();
        if (updated != null) {
            // SQLite has no boolean type, so true is written as 1 and false as 0; a null updated
            // is not bound and stays NULL.
            stmt.bindLong(7, updated ? 1L: 0L);
        }
        // updateTime is a primitive long and is bound with no check; an unset value is stored as
        // 0, which satisfies the NOT NULL column.
        stmt.bindLong(8, entity.getUpdateTime());

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(9, state);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WebNovelBean entity) {
        // Binds the same way as the DatabaseStatement overload, for Android's SQLiteStatement;
        // both must keep identical indexes.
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

        String catalogUrl = entity.getCatalogUrl();
        if (catalogUrl != null) {
            stmt.bindString(5, catalogUrl);
        }

        String lastChapter = entity.getLastChapter();
        if (lastChapter != null) {
            stmt.bindString(6, lastChapter);
        }

        Boolean updated = entity.getUpdated();
        if (updated != null) {
            stmt.bindLong(7, updated ? 1L: 0L);
        }
        stmt.bindLong(8, entity.getUpdateTime());

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(9, state);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at the entity's starting offset; a NULL there gives a null
        // key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public WebNovelBean readEntity(Cursor cursor, int offset) {
        // Arguments follow Property order. updated is rebuilt with getShort != 0, so a stored 1
        // reads as true, 0 as false, any other nonzero value as true and NULL as null. updateTime
        // uses getLong with no null check because its column is NOT NULL.
        WebNovelBean entity = new WebNovelBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // bookId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // bookName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // chapterUrl
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // catalogUrl
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // lastChapter
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // updated
            cursor.getLong(offset + 7), // updateTime
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // state
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, WebNovelBean entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBookId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBookName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setChapterUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCatalogUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLastChapter(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // Must decode updated the same way as the constructor form above, or an entity refilled in
        // place would differ from a newly read one.
        entity.setUpdated(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setUpdateTime(cursor.getLong(offset + 7));
        entity.setState(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
    }

    @Override
    protected final Long updateKeyAfterInsert(WebNovelBean entity, long rowId) {
        // Writes SQLite's new row id onto the entity and returns it as the key; with id 12
        // assigned, getId() then returns 12 and hasKey becomes true.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(WebNovelBean entity) {
        // A null entity is accepted here and gives a null key.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(WebNovelBean entity) {
        // There is no null check, so the entity must be non-null; false means its id is still
        // null, as it is before a first insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
