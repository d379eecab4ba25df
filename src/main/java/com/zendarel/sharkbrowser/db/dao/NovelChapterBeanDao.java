/*
 * Maps NovelChapterBean objects to rows of the NOVEL_CHAPTER_BEAN SQLite table for greenDAO's
 * AbstractDao, which calls these methods during inserts, updates, queries and key lookups. For
 * writing, bindValues fills a prepared statement's parameters from the entity's getters. For
 * reading, readEntity pulls the columns back by position, starting at a cursor offset. The column
 * order in createTable, the Property ordinals and the bind and read indexes must all agree,
 * because values are matched by position. After an insert, updateKeyAfterInsert stores SQLite's
 * row id in the entity so later updates and deletes can find the row.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.NovelChapterBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class NovelChapterBeanDao extends AbstractDao<NovelChapterBean, Long> {

    public static final String TABLENAME = "NOVEL_CHAPTER_BEAN";

    /**
     * Properties of entity NovelChapterBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's ordinal is its cursor offset and one less than its statement parameter
         * index. Id is the only primary key and maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BookId = new Property(1, String.class, "bookId", false, "BOOK_ID");
        public final static Property BookName = new Property(2, String.class, "bookName", false, "BOOK_NAME");
        public final static Property ChapterJson = new Property(3, String.class, "chapterJson", false, "CHAPTER_JSON");
        /**
         * UpdateTime is a boxed Long, so the column may be NULL and comes back as null rather than
         * 0.
         */
        public final static Property UpdateTime = new Property(4, Long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property State = new Property(5, String.class, "state", false, "STATE");
    }

    public NovelChapterBeanDao(DaoConfig config) {
        super(config);
    }

    public NovelChapterBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, creation can run on every open without failing when the table already
        // exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on "_id" makes SQLite assign ids above any it has used before in this
        // table, so an id freed by a delete is never given to a new row.
        db.execSQL("CREATE TABLE " + constraint + "\"NOVEL_CHAPTER_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "\"BOOK_ID\" TEXT," + // 1: bookId
                "\"BOOK_NAME\" TEXT," + // 2: bookName
                "\"CHAPTER_JSON\" TEXT," + // 3: chapterJson
                "\"UPDATE_TIME\" INTEGER," + // 4: updateTime
                "\"STATE\" TEXT);"); // 5: state
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping removes every stored chapter row; ifExists avoids an error when the table was
        // never created.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOVEL_CHAPTER_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NovelChapterBean entity) {
        // Clearing first matters because the base DAO may reuse one compiled statement across
        // entities. Without it, a field skipped below as null would keep the previous entity's
        // value instead of becoming NULL.
        stmt.clearBindings();

        // A null id leaves parameter 1 unbound (NULL), so SQLite assigns the next row id. A
        // non-null id writes that exact key.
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

        String chapterJson = entity.getChapterJson();
        if (chapterJson != null) {
            stmt.bindString(4, chapterJson);
        }

        Long updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindLong(5, updateTime);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(6, state);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, NovelChapterBean entity) {
        // Same bindings as the DatabaseStatement overload, but for a raw Android statement. Any
        // column change must be made in both overloads with identical indexes.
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

        String chapterJson = entity.getChapterJson();
        if (chapterJson != null) {
            stmt.bindString(4, chapterJson);
        }

        Long updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindLong(5, updateTime);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(6, state);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, at offset + 0 because Id has ordinal 0. The offset lets this
        // entity's columns start later in a wider cursor, such as a join.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public NovelChapterBean readEntity(Cursor cursor, int offset) {
        // Each column is null-checked before reading, because getLong on a NULL gives 0 rather
        // than null. For example, a row with UPDATE_TIME NULL yields updateTime null.
        NovelChapterBean entity = new NovelChapterBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // bookId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // bookName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // chapterJson
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // updateTime
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // state
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, NovelChapterBean entity, int offset) {
        // Fills an existing instance in place with the same null rules and offsets as the
        // constructing overload, so the two must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBookId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBookName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setChapterJson(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUpdateTime(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setState(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(NovelChapterBean entity, long rowId) {
        // rowId is SQLite's id for the new row. For example, inserting with id null when the
        // highest id used so far is 7 stores 8 in the entity and returns 8 as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NovelChapterBean entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(NovelChapterBean entity) {
        // Unlike getKey, this dereferences entity, so callers must pass a non-null one. A null id
        // counts as having no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells the base DAO these entities can be changed in place, which the
        // setter-based readEntity overload supports.
        return true;
    }

}
