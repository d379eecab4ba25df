/*
 * Persists WebHistoryBean objects in an eleven-column SQLite table through greenDAO's AbstractDao.
 * createTable and dropTable manage the schema, and the two bindValues overloads write an object's
 * fields into a statement. The readEntity methods and readKey read those fields back from a cursor
 * starting at a given column offset. Column order in the CREATE statement, the Property ordinals,
 * the bind indexes and the cursor offsets all follow one sequence, so a new field must go in the
 * same place in each. browseNum and toHome are primitive ints in NOT NULL columns; every other
 * field may be null.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.WebHistoryBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class WebHistoryBeanDao extends AbstractDao<WebHistoryBean, Long> {

    /**
     * Matches the quoted name written literally in createTable and dropTable; renaming one without
     * the others would point them at different tables.
     */
    public static final String TABLENAME = "WEB_HISTORY_BEAN";

    /**
     * Properties of entity WebHistoryBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property HistoricalID = new Property(1, String.class, "historicalID", false, "HISTORICAL_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Url = new Property(3, String.class, "url", false, "URL");
        public final static Property FaviconUrl = new Property(4, String.class, "faviconUrl", false, "FAVICON_URL");
        public final static Property BrowseDate = new Property(5, String.class, "browseDate", false, "BROWSE_DATE");
        /**
         * BrowseNum and ToHome use primitive int.class, matching their NOT NULL columns and the
         * unconditional binds and reads below, while Color uses Integer.class so it can be NULL.
         */
        public final static Property BrowseNum = new Property(6, int.class, "browseNum", false, "BROWSE_NUM");
        public final static Property ToHome = new Property(7, int.class, "toHome", false, "TO_HOME");
        public final static Property Action = new Property(8, String.class, "action", false, "ACTION");
        public final static Property ClassDate = new Property(9, String.class, "classDate", false, "CLASS_DATE");
        public final static Property Color = new Property(10, Integer.class, "color", false, "COLOR");
    }

    public WebHistoryBeanDao(DaoConfig config) {
        super(config);
    }

    public WebHistoryBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Without ifNotExists, SQLite rejects the statement when the table already exists; with
        // it, the call does nothing in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"WEB_HISTORY_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "\"HISTORICAL_ID\" TEXT," + // 1: historicalID
                "\"TITLE\" TEXT," + // 2: title
                "\"URL\" TEXT," + // 3: url
                "\"FAVICON_URL\" TEXT," + // 4: faviconUrl
                "\"BROWSE_DATE\" TEXT," + // 5: browseDate
                "\"BROWSE_NUM\" INTEGER NOT NULL," + // 6: browseNum
                "\"TO_HOME\" INTEGER NOT NULL," + // 7: toHome
                "\"ACTION\" TEXT," + // 8: action
                "\"CLASS_DATE\" TEXT," + // 9: classDate
                "\"COLOR\" INTEGER);"); // 10: color
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WEB_HISTORY_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WebHistoryBean entity) {
        // Clearing first matters because the statement can be reused: any nullable field skipped
        // below is then stored as NULL instead of keeping the previous row's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id stays NULL, so SQLite's INTEGER PRIMARY KEY AUTOINCREMENT picks a new row
            // id; a set id is written as the key.
            stmt.bindLong(1, id);
        }

        String historicalID = entity.getHistoricalID();
        if (historicalID != null) {
            stmt.bindString(2, historicalID);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(4, url);
        }

        String faviconUrl = entity.getFaviconUrl();
        if (faviconUrl != null) {
            stmt.bindString(5, faviconUrl);
        }

        String browseDate = entity.getBrowseDate();
        if (browseDate != null) {
            stmt.bindString(6, browseDate);
        }
        // These two ints are bound with no null check because their columns are NOT NULL; an unset
        // field is written as 0.
        stmt.bindLong(7, entity.getBrowseNum());
        stmt.bindLong(8, entity.getToHome());

        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(9, action);
        }

        String classDate = entity.getClassDate();
        if (classDate != null) {
            stmt.bindString(10, classDate);
        }

        Integer color = entity.getColor();
        if (color != null) {
            stmt.bindLong(11, color);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WebHistoryBean entity) {
        // Mirrors the DatabaseStatement overload for Android's own SQLiteStatement. Both must bind
        // the same index for each field, or rows written through one path would read back shifted.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String historicalID = entity.getHistoricalID();
        if (historicalID != null) {
            stmt.bindString(2, historicalID);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(4, url);
        }

        String faviconUrl = entity.getFaviconUrl();
        if (faviconUrl != null) {
            stmt.bindString(5, faviconUrl);
        }

        String browseDate = entity.getBrowseDate();
        if (browseDate != null) {
            stmt.bindString(6, browseDate);
        }
        stmt.bindLong(7, entity.getBrowseNum());
        stmt.bindLong(8, entity.getToHome());

        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(9, action);
        }

        String classDate = entity.getClassDate();
        if (classDate != null) {
            stmt.bindString(10, classDate);
        }

        Integer color = entity.getColor();
        if (color != null) {
            stmt.bindLong(11, color);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the first column of this entity in the cursor, 0 for a plain query. _id sits
        // at offset + 0, and a NULL there yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public WebHistoryBean readEntity(Cursor cursor, int offset) {
        // Arguments follow Property order, so with offset 2 the title comes from column 4 and the
        // color from column 12.
        WebHistoryBean entity = new WebHistoryBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // historicalID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // url
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // faviconUrl
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // browseDate
            cursor.getInt(offset + 6), // browseNum
            cursor.getInt(offset + 7), // toHome
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // action
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // classDate
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10) // color
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, WebHistoryBean entity, int offset) {
        // Fills an existing instance in place with the same column mapping as the constructor
        // form, so the two readEntity methods must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHistoricalID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFaviconUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBrowseDate(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // There is no isNull guard for these two because their NOT NULL columns always hold a
        // value.
        entity.setBrowseNum(cursor.getInt(offset + 6));
        entity.setToHome(cursor.getInt(offset + 7));
        entity.setAction(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setClassDate(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setColor(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
    }

    @Override
    protected final Long updateKeyAfterInsert(WebHistoryBean entity, long rowId) {
        // Receives the row id that SQLite produced for an insert. Storing it on the entity makes
        // hasKey true and lets later updates and deletes find the row; if SQLite assigns row id 7,
        // the entity's id becomes 7 and 7 is returned.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(WebHistoryBean entity) {
        // A null entity gives a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(WebHistoryBean entity) {
        // The entity must be non-null here; unlike getKey, this method has no null check.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
