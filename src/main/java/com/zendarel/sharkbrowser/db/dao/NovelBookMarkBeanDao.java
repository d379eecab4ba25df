/*
 * Maps NovelBookMarkBean objects to and from the NOVEL_BOOK_MARK_BEAN table for greenDAO.
 * createTable and dropTable issue the DDL. AbstractDao fills insert and update statements through
 * bindValues, rebuilds entities from cursor rows through readEntity and readKey, and copies the
 * generated row id back with updateKeyAfterInsert. The eight columns keep one order everywhere
 * (Properties, the CREATE TABLE text, parameter positions and cursor offsets), so a column change
 * must touch all of them.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class NovelBookMarkBeanDao extends AbstractDao<NovelBookMarkBean, Long> {

    public static final String TABLENAME = "NOVEL_BOOK_MARK_BEAN";

    /**
     * Properties of entity NovelBookMarkBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal gives cursor position offset + ordinal and statement parameter ordinal + 1;
         * UpdateTime (6) is read at offset + 6 and bound at parameter 7.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BookId = new Property(1, String.class, "bookId", false, "BOOK_ID");
        public final static Property BookName = new Property(2, String.class, "bookName", false, "BOOK_NAME");
        public final static Property ChapterUrl = new Property(3, String.class, "chapterUrl", false, "CHAPTER_URL");
        public final static Property PrefixText = new Property(4, String.class, "prefixText", false, "PREFIX_TEXT");
        public final static Property Page = new Property(5, int.class, "page", false, "PAGE");
        /**
         * Boxed Long, so unlike Page the UPDATE_TIME column is nullable and is bound only when a
         * value is set.
         */
        public final static Property UpdateTime = new Property(6, Long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property State = new Property(7, String.class, "state", false, "STATE");
    }

    public NovelBookMarkBeanDao(DaoConfig config) {
        super(config);
    }

    public NovelBookMarkBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // true makes creation a no-op when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Quoted identifiers are taken literally as names; the AUTOINCREMENT primary key means a
        // NULL id on insert gets a new row id that is never reused.
        db.execSQL("CREATE TABLE " + constraint + "\"NOVEL_BOOK_MARK_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "\"BOOK_ID\" TEXT," + // 1: bookId
                "\"BOOK_NAME\" TEXT," + // 2: bookName
                "\"CHAPTER_URL\" TEXT," + // 3: chapterUrl
                "\"PREFIX_TEXT\" TEXT," + // 4: prefixText
                "\"PAGE\" INTEGER NOT NULL," + // 5: page
                "\"UPDATE_TIME\" INTEGER," + // 6: updateTime
                "\"STATE\" TEXT);"); // 7: state
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, dropping a table that does not exist makes execSQL raise an SQLite
        // error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOVEL_BOOK_MARK_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NovelBookMarkBean entity) {
        // Clearing is needed because the statement is reused: any parameter left unbound below
        // becomes NULL rather than the prior entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL so SQLite assigns the key on insert.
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

        String prefixText = entity.getPrefixText();
        if (prefixText != null) {
            stmt.bindString(5, prefixText);
        }
        // page is a primitive int, so it is always bound, which the NOT NULL PAGE column requires.
        stmt.bindLong(6, entity.getPage());

        Long updateTime = entity.getUpdateTime();
        // Skipped when null, so after clearBindings the UPDATE_TIME column receives NULL.
        if (updateTime != null) {
            stmt.bindLong(7, updateTime);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(8, state);
        }
    }

    /**
     * Same bindings for Android's SQLiteStatement; the two overloads must keep matching positions,
     * or rows stored through one would read back misaligned.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, NovelBookMarkBean entity) {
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

        String prefixText = entity.getPrefixText();
        if (prefixText != null) {
            stmt.bindString(5, prefixText);
        }
        stmt.bindLong(6, entity.getPage());

        Long updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindLong(7, updateTime);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(8, state);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, which lets the entity start partway into a wider
        // row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public NovelBookMarkBean readEntity(Cursor cursor, int offset) {
        // Nullable columns, including the Long updateTime, are tested with isNull first so NULL
        // becomes null; page is read directly since its column is NOT NULL.
        NovelBookMarkBean entity = new NovelBookMarkBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // bookId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // bookName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // chapterUrl
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // prefixText
            cursor.getInt(offset + 5), // page
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // updateTime
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // state
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, NovelBookMarkBean entity, int offset) {
        // Refreshes an existing instance in place, overwriting every field including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBookId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBookName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setChapterUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPrefixText(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPage(cursor.getInt(offset + 5));
        entity.setUpdateTime(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setState(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(NovelBookMarkBean entity, long rowId) {
        // Copies the new row id into the entity; a first insert into an empty table gives rowId 1,
        // so getId() then returns 1.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NovelBookMarkBean entity) {
        // A null entity produces a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(NovelBookMarkBean entity) {
        // Expects a non-null entity, since it calls getId() without a check.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true reports the entity as changeable through setters, which updateKeyAfterInsert and
        // the in-place readEntity use.
        return true;
    }

}
