/*
 * Maps HomeBookmarkBean objects to and from the HOME_BOOKMARK_BEAN table for greenDAO, using
 * twenty-one columns in a single fixed order. createTable and dropTable run the DDL. AbstractDao
 * uses bindValues to turn an entity into insert or update parameters, readEntity and readKey to
 * turn cursor rows back into entities, and updateKeyAfterInsert to write the assigned row id back.
 * Booleans are stored as 0 or 1 integers. Boxed Integer fields map to nullable INTEGER columns,
 * while primitive fields map to NOT NULL ones.
 */
package com.zendarel.sharkbrowser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class HomeBookmarkBeanDao extends AbstractDao<HomeBookmarkBean, Long> {

    public static final String TABLENAME = "HOME_BOOKMARK_BEAN";

    /**
     * Properties of entity HomeBookmarkBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the ordinal, which equals the cursor offset delta and is
         * one less than the statement parameter; for Color (20) that means offset + 20 when
         * reading and parameter 21 when binding.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserWebID = new Property(1, String.class, "userWebID", false, "USER_WEB_ID");
        public final static Property ServerId = new Property(2, String.class, "serverId", false, "SERVER_ID");
        public final static Property ServerName = new Property(3, String.class, "serverName", false, "SERVER_NAME");
        public final static Property ServerUrl = new Property(4, String.class, "serverUrl", false, "SERVER_URL");
        public final static Property ServerImage = new Property(5, String.class, "serverImage", false, "SERVER_IMAGE");
        public final static Property Action = new Property(6, String.class, "action", false, "ACTION");
        public final static Property UpdateTime = new Property(7, String.class, "updateTime", false, "UPDATE_TIME");
        public final static Property AddTime = new Property(8, String.class, "addTime", false, "ADD_TIME");
        public final static Property Bids = new Property(9, String.class, "bids", false, "BIDS");
        public final static Property Type = new Property(10, String.class, "type", false, "TYPE");
        /**
         * The column name FROM is an SQL keyword and works only because the generated SQL
         * double-quotes every identifier; hand-written queries against this column must quote it
         * as well.
         */
        public final static Property From = new Property(11, int.class, "from", false, "FROM");
        public final static Property SortingNum = new Property(12, int.class, "sortingNum", false, "SORTING_NUM");
        public final static Property CfTag = new Property(13, String.class, "cfTag", false, "CF_TAG");
        public final static Property ChannelFlag2 = new Property(14, String.class, "channelFlag2", false, "CHANNEL_FLAG2");
        public final static Property BookId = new Property(15, String.class, "bookId", false, "BOOK_ID");
        /**
         * Declared boolean but stored in an INTEGER column, since SQLite has no separate boolean
         * type: bindValues writes 1 or 0 and readEntity treats any non-zero value as true;
         * IsServerFeature is handled the same way.
         */
        public final static Property SeeAgo = new Property(16, boolean.class, "seeAgo", false, "SEE_AGO");
        public final static Property EditState = new Property(17, int.class, "editState", false, "EDIT_STATE");
        /**
         * IsHot and Color use Integer rather than int, so their columns allow NULL and a Java null
         * survives a round trip.
         */
        public final static Property IsHot = new Property(18, Integer.class, "isHot", false, "IS_HOT");
        public final static Property IsServerFeature = new Property(19, boolean.class, "isServerFeature", false, "IS_SERVER_FEATURE");
        public final static Property Color = new Property(20, Integer.class, "color", false, "COLOR");
    }

    public HomeBookmarkBeanDao(DaoConfig config) {
        super(config);
    }

    public HomeBookmarkBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table makes the statement a no-op instead of an
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // All identifiers are double-quoted, which is what lets the keyword FROM serve as a column
        // name; _id is INTEGER PRIMARY KEY AUTOINCREMENT, so a NULL id on insert makes SQLite
        // assign a new row id that is not reused after deletions.
        db.execSQL("CREATE TABLE " + constraint + "\"HOME_BOOKMARK_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: id
                "\"USER_WEB_ID\" TEXT," + // 1: userWebID
                "\"SERVER_ID\" TEXT," + // 2: serverId
                "\"SERVER_NAME\" TEXT," + // 3: serverName
                "\"SERVER_URL\" TEXT," + // 4: serverUrl
                "\"SERVER_IMAGE\" TEXT," + // 5: serverImage
                "\"ACTION\" TEXT," + // 6: action
                "\"UPDATE_TIME\" TEXT," + // 7: updateTime
                "\"ADD_TIME\" TEXT," + // 8: addTime
                "\"BIDS\" TEXT," + // 9: bids
                "\"TYPE\" TEXT," + // 10: type
                "\"FROM\" INTEGER NOT NULL," + // 11: from
                "\"SORTING_NUM\" INTEGER NOT NULL," + // 12: sortingNum
                "\"CF_TAG\" TEXT," + // 13: cfTag
                "\"CHANNEL_FLAG2\" TEXT," + // 14: channelFlag2
                "\"BOOK_ID\" TEXT," + // 15: bookId
                "\"SEE_AGO\" INTEGER NOT NULL," + // 16: seeAgo
                "\"EDIT_STATE\" INTEGER NOT NULL," + // 17: editState
                "\"IS_HOT\" INTEGER," + // 18: isHot
                "\"IS_SERVER_FEATURE\" INTEGER NOT NULL," + // 19: isServerFeature
                "\"COLOR\" INTEGER);"); // 20: color
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, SQLite raises an error through execSQL if the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HOME_BOOKMARK_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, HomeBookmarkBean entity) {
        // The statement is reused across entities, so clearing first makes every parameter skipped
        // below NULL rather than a leftover value from the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // When id is null, parameter 1 stays NULL and SQLite generates the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String userWebID = entity.getUserWebID();
        if (userWebID != null) {
            stmt.bindString(2, userWebID);
        }

        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(3, serverId);
        }

        String serverName = entity.getServerName();
        if (serverName != null) {
            stmt.bindString(4, serverName);
        }

        String serverUrl = entity.getServerUrl();
        if (serverUrl != null) {
            stmt.bindString(5, serverUrl);
        }

        String serverImage = entity.getServerImage();
        if (serverImage != null) {
            stmt.bindString(6, serverImage);
        }

        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(7, action);
        }

        String updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindString(8, updateTime);
        }

        String addTime = entity.getAddTime();
        if (addTime != null) {
            stmt.bindString(9, addTime);
        }

        String bids = entity.getBids();
        if (bids != null) {
            stmt.bindString(10, bids);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(11, type);
        }
        // from and sortingNum are primitive int, so they are bound every time to satisfy their NOT
        // NULL columns.
        stmt.bindLong(12, entity.getFrom());
        stmt.bindLong(13, entity.getSortingNum());

        String cfTag = entity.getCfTag();
        if (cfTag != null) {
            stmt.bindString(14, cfTag);
        }

        String channelFlag2 = entity.getChannelFlag2();
        if (channelFlag2 != null) {
            stmt.bindString(15, channelFlag2);
        }

        String bookId = entity.getBookId();
        if (bookId != null) {
            stmt.bindString(16, bookId);
        }
        // true is written as 1L and false as 0L; getSeeAgo returns a primitive here, so there is
        // no null case to skip.
        stmt.bindLong(17, entity.getSeeAgo() ? 1L: 0L);
        stmt.bindLong(18, entity.getEditState());

        Integer isHot = entity.getIsHot();
        // A null isHot leaves parameter 19 NULL after clearBindings, matching the nullable IS_HOT
        // column; color at parameter 21 follows the same rule.
        if (isHot != null) {
            stmt.bindLong(19, isHot);
        }
        stmt.bindLong(20, entity.getIsServerFeature() ? 1L: 0L);

        Integer color = entity.getColor();
        if (color != null) {
            stmt.bindLong(21, color);
        }
    }

    /**
     * Mirrors the DatabaseStatement overload for Android's SQLiteStatement; both must bind the
     * same value to the same position, or the two write paths would store columns differently.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, HomeBookmarkBean entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String userWebID = entity.getUserWebID();
        if (userWebID != null) {
            stmt.bindString(2, userWebID);
        }

        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(3, serverId);
        }

        String serverName = entity.getServerName();
        if (serverName != null) {
            stmt.bindString(4, serverName);
        }

        String serverUrl = entity.getServerUrl();
        if (serverUrl != null) {
            stmt.bindString(5, serverUrl);
        }

        String serverImage = entity.getServerImage();
        if (serverImage != null) {
            stmt.bindString(6, serverImage);
        }

        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(7, action);
        }

        String updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindString(8, updateTime);
        }

        String addTime = entity.getAddTime();
        if (addTime != null) {
            stmt.bindString(9, addTime);
        }

        String bids = entity.getBids();
        if (bids != null) {
            stmt.bindString(10, bids);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(11, type);
        }
        stmt.bindLong(12, entity.getFrom());
        stmt.bindLong(13, entity.getSortingNum());

        String cfTag = entity.getCfTag();
        if (cfTag != null) {
            stmt.bindString(14, cfTag);
        }

        String channelFlag2 = entity.getChannelFlag2();
        if (channelFlag2 != null) {
            stmt.bindString(15, channelFlag2);
        }

        String bookId = entity.getBookId();
        if (bookId != null) {
            stmt.bindString(16, bookId);
        }
        stmt.bindLong(17, entity.getSeeAgo() ? 1L: 0L);
        stmt.bindLong(18, entity.getEditState());

        Integer isHot = entity.getIsHot();
        if (isHot != null) {
            stmt.bindLong(19, isHot);
        }
        stmt.bindLong(20, entity.getIsServerFeature() ? 1L: 0L);

        Integer color = entity.getColor();
        if (color != null) {
            stmt.bindLong(21, color);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the primary key at the given offset; the offset lets this entity's columns
        // begin partway through a wider row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public HomeBookmarkBean readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's parameter order, with nullable columns tested by
        // isNull first; boolean columns decode through getShort(...) != 0, so a stored 1 becomes
        // true and 0 becomes false.
        HomeBookmarkBean entity = new HomeBookmarkBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userWebID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // serverId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // serverName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // serverUrl
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // serverImage
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // action
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // updateTime
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // addTime
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // bids
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // type
            cursor.getInt(offset + 11), // from
            cursor.getInt(offset + 12), // sortingNum
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // cfTag
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // channelFlag2
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // bookId
            cursor.getShort(offset + 16) != 0, // seeAgo
            cursor.getInt(offset + 17), // editState
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // isHot
            cursor.getShort(offset + 19) != 0, // isServerFeature
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20) // color
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, HomeBookmarkBean entity, int offset) {
        // Overwrites every field of an existing instance, id included, using the same offsets as
        // the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserWebID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setServerId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setServerName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setServerUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setServerImage(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAction(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUpdateTime(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAddTime(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setBids(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setType(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setFrom(cursor.getInt(offset + 11));
        entity.setSortingNum(cursor.getInt(offset + 12));
        entity.setCfTag(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setChannelFlag2(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setBookId(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        // Any non-zero stored value reads back as true, for example 1 or 2; only 0 gives false.
        entity.setSeeAgo(cursor.getShort(offset + 16) != 0);
        entity.setEditState(cursor.getInt(offset + 17));
        // Checked with isNull because isHot is a boxed Integer, so a NULL column becomes null
        // rather than a number.
        entity.setIsHot(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setIsServerFeature(cursor.getShort(offset + 19) != 0);
        entity.setColor(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
    }

    @Override
    protected final Long updateKeyAfterInsert(HomeBookmarkBean entity, long rowId) {
        // Stores the SQLite-assigned row id in the entity; for example, a first insert into an
        // empty table yields rowId 1, so the bean's id becomes 1 and hasKey() turns true.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(HomeBookmarkBean entity) {
        // Returns null for a null entity instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(HomeBookmarkBean entity) {
        // The entity must be non-null, because this dereferences it without the check getKey
        // performs.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true reports that entities can be changed through setters, which the id
        // write-back and the in-place readEntity depend on.
        return true;
    }

}
