/*
 * Builds and holds the per-table DAOs for one database session. The constructor copies each
 * table's DaoConfig from the shared map, sets the copy's identity scope, wraps the copy in a DAO
 * tied to this session, and registers that DAO under its bean class. The registrations let the
 * base session's generic entity methods find the right DAO from an object's class, while the
 * getters hand out the same DAO instances directly. All fields are final and set once in the
 * constructor, and clear() only empties the identity scopes of this session's copies.
 */
package com.zendarel.sharkbrowser.db.dao;

import com.zendarel.sharkbrowser.db.bean.BookmarkBean;
import com.zendarel.sharkbrowser.db.bean.DeleteFileBean;
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean;
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean;
import com.zendarel.sharkbrowser.db.bean.HotWordBean;
import com.zendarel.sharkbrowser.db.bean.LocalNovelBean;
import com.zendarel.sharkbrowser.db.bean.NovelBean;
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean;
import com.zendarel.sharkbrowser.db.bean.NovelChapterBean;
import com.zendarel.sharkbrowser.db.bean.NovelSearchHistory;
import com.zendarel.sharkbrowser.db.bean.SearchBean;
import com.zendarel.sharkbrowser.db.bean.SearchRecommendBean;
import com.zendarel.sharkbrowser.db.bean.SeenNewsBean;
import com.zendarel.sharkbrowser.db.bean.WebAdBean;
import com.zendarel.sharkbrowser.db.bean.WebAdWhilteBean;
import com.zendarel.sharkbrowser.db.bean.WebHistoryBean;
import com.zendarel.sharkbrowser.db.bean.WebNovelBean;
import com.zendarel.sharkbrowser.db.bean.WebNovelHistoryBean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds one DAO for each of the 18 bean tables. Every DAO is built over the database passed in and
 * gets this session as its owner.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the table configs. Each copy carries the identity scope its DAO uses,
     * and clear() works on these objects rather than on the caller's map.
     */
    private final DaoConfig webHistoryBeanDaoConfig;
    private final DaoConfig webAdBeanDaoConfig;
    private final DaoConfig hotWordBeanDaoConfig;
    private final DaoConfig downloadFileBeanDaoConfig;
    private final DaoConfig deleteFileBeanDaoConfig;
    private final DaoConfig novelBeanDaoConfig;
    private final DaoConfig localNovelBeanDaoConfig;
    private final DaoConfig novelChapterBeanDaoConfig;
    private final DaoConfig bookmarkBeanDaoConfig;
    private final DaoConfig novelBookMarkBeanDaoConfig;
    private final DaoConfig seenNewsBeanDaoConfig;
    private final DaoConfig searchBeanDaoConfig;
    private final DaoConfig webAdWhilteBeanDaoConfig;
    private final DaoConfig searchRecommendBeanDaoConfig;
    private final DaoConfig webNovelHistoryBeanDaoConfig;
    private final DaoConfig homeBookmarkBeanDaoConfig;
    private final DaoConfig webNovelBeanDaoConfig;
    private final DaoConfig novelSearchHistoryDaoConfig;

    /**
     * One DAO per table, created once in the constructor and returned as the same instance by
     * every call to its getter below.
     */
    private final WebHistoryBeanDao webHistoryBeanDao;
    private final WebAdBeanDao webAdBeanDao;
    private final HotWordBeanDao hotWordBeanDao;
    private final DownloadFileBeanDao downloadFileBeanDao;
    private final DeleteFileBeanDao deleteFileBeanDao;
    private final NovelBeanDao novelBeanDao;
    private final LocalNovelBeanDao localNovelBeanDao;
    private final NovelChapterBeanDao novelChapterBeanDao;
    private final BookmarkBeanDao bookmarkBeanDao;
    private final NovelBookMarkBeanDao novelBookMarkBeanDao;
    private final SeenNewsBeanDao seenNewsBeanDao;
    private final SearchBeanDao searchBeanDao;
    private final WebAdWhilteBeanDao webAdWhilteBeanDao;
    private final SearchRecommendBeanDao searchRecommendBeanDao;
    private final WebNovelHistoryBeanDao webNovelHistoryBeanDao;
    private final HomeBookmarkBeanDao homeBookmarkBeanDao;
    private final WebNovelBeanDao webNovelBeanDao;
    private final NovelSearchHistoryDao novelSearchHistoryDao;

    /**
     * daoConfigMap must hold an entry for every one of the 18 DAO classes below. A missing entry
     * makes get() return null, and the clone() call then throws NullPointerException.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        // The base class keeps the database and the class-to-DAO map. The registerDao() calls at
        // the end of this constructor fill that map, so it must exist before them.
        super(db);

        // The map entry is cloned before initIdentityScope(type) is called. The given type therefore applies to
        // the object clone() returns, not directly to the map's own entry, so one map can serve
        // several sessions built with different types.
        webHistoryBeanDaoConfig = daoConfigMap.get(WebHistoryBeanDao.class).clone();
        // In greenDAO, IdentityScopeType.None leaves the config without a scope, so each load
        // builds a new object. IdentityScopeType.Session gives each table its own cache keyed by
        // primary key, so loading the same key twice returns the same object.
        webHistoryBeanDaoConfig.initIdentityScope(type);

        webAdBeanDaoConfig = daoConfigMap.get(WebAdBeanDao.class).clone();
        webAdBeanDaoConfig.initIdentityScope(type);

        hotWordBeanDaoConfig = daoConfigMap.get(HotWordBeanDao.class).clone();
        hotWordBeanDaoConfig.initIdentityScope(type);

        downloadFileBeanDaoConfig = daoConfigMap.get(DownloadFileBeanDao.class).clone();
        downloadFileBeanDaoConfig.initIdentityScope(type);

        deleteFileBeanDaoConfig = daoConfigMap.get(DeleteFileBeanDao.class).clone();
        deleteFileBeanDaoConfig.initIdentityScope(type);

        novelBeanDaoConfig = daoConfigMap.get(NovelBeanDao.class).clone();
        novelBeanDaoConfig.initIdentityScope(type);

        localNovelBeanDaoConfig = daoConfigMap.get(LocalNovelBeanDao.class).clone();
        localNovelBeanDaoConfig.initIdentityScope(type);

        novelChapterBeanDaoConfig = daoConfigMap.get(NovelChapterBeanDao.class).clone();
        novelChapterBeanDaoConfig.initIdentityScope(type);

        bookmarkBeanDaoConfig = daoConfigMap.get(BookmarkBeanDao.class).clone();
        bookmarkBeanDaoConfig.initIdentityScope(type);

        novelBookMarkBeanDaoConfig = daoConfigMap.get(NovelBookMarkBeanDao.class).clone();
        novelBookMarkBeanDaoConfig.initIdentityScope(type);

        seenNewsBeanDaoConfig = daoConfigMap.get(SeenNewsBeanDao.class).clone();
        seenNewsBeanDaoConfig.initIdentityScope(type);

        searchBeanDaoConfig = daoConfigMap.get(SearchBeanDao.class).clone();
        searchBeanDaoConfig.initIdentityScope(type);

        webAdWhilteBeanDaoConfig = daoConfigMap.get(WebAdWhilteBeanDao.class).clone();
        webAdWhilteBeanDaoConfig.initIdentityScope(type);

        searchRecommendBeanDaoConfig = daoConfigMap.get(SearchRecommendBeanDao.class).clone();
        searchRecommendBeanDaoConfig.initIdentityScope(type);

        webNovelHistoryBeanDaoConfig = daoConfigMap.get(WebNovelHistoryBeanDao.class).clone();
        webNovelHistoryBeanDaoConfig.initIdentityScope(type);

        homeBookmarkBeanDaoConfig = daoConfigMap.get(HomeBookmarkBeanDao.class).clone();
        homeBookmarkBeanDaoConfig.initIdentityScope(type);

        webNovelBeanDaoConfig = daoConfigMap.get(WebNovelBeanDao.class).clone();
        webNovelBeanDaoConfig.initIdentityScope(type);

        // The last of the 18 copies. Any DAO class added to the session needs its own map lookup,
        // clone and initIdentityScope pair like this one, plus a matching line in clear().
        novelSearchHistoryDaoConfig = daoConfigMap.get(NovelSearchHistoryDao.class).clone();
        novelSearchHistoryDaoConfig.initIdentityScope(type);

        // The DAOs are built only after all 18 fields above are set. Each DAO receives this
        // session while the constructor is still running, so DAO fields assigned on later lines
        // are still null when an earlier DAO is created.
        webHistoryBeanDao = new WebHistoryBeanDao(webHistoryBeanDaoConfig, this);
        webAdBeanDao = new WebAdBeanDao(webAdBeanDaoConfig, this);
        hotWordBeanDao = new HotWordBeanDao(hotWordBeanDaoConfig, this);
        downloadFileBeanDao = new DownloadFileBeanDao(downloadFileBeanDaoConfig, this);
        deleteFileBeanDao = new DeleteFileBeanDao(deleteFileBeanDaoConfig, this);
        novelBeanDao = new NovelBeanDao(novelBeanDaoConfig, this);
        localNovelBeanDao = new LocalNovelBeanDao(localNovelBeanDaoConfig, this);
        novelChapterBeanDao = new NovelChapterBeanDao(novelChapterBeanDaoConfig, this);
        bookmarkBeanDao = new BookmarkBeanDao(bookmarkBeanDaoConfig, this);
        novelBookMarkBeanDao = new NovelBookMarkBeanDao(novelBookMarkBeanDaoConfig, this);
        seenNewsBeanDao = new SeenNewsBeanDao(seenNewsBeanDaoConfig, this);
        searchBeanDao = new SearchBeanDao(searchBeanDaoConfig, this);
        webAdWhilteBeanDao = new WebAdWhilteBeanDao(webAdWhilteBeanDaoConfig, this);
        searchRecommendBeanDao = new SearchRecommendBeanDao(searchRecommendBeanDaoConfig, this);
        webNovelHistoryBeanDao = new WebNovelHistoryBeanDao(webNovelHistoryBeanDaoConfig, this);
        homeBookmarkBeanDao = new HomeBookmarkBeanDao(homeBookmarkBeanDaoConfig, this);
        webNovelBeanDao = new WebNovelBeanDao(webNovelBeanDaoConfig, this);
        novelSearchHistoryDao = new NovelSearchHistoryDao(novelSearchHistoryDaoConfig, this);

        // registerDao maps each bean class to its DAO, so session-level calls that take only an
        // entity or a class pick the DAO by that class. A bean class not registered here cannot be
        // handled through those calls.
        registerDao(WebHistoryBean.class, webHistoryBeanDao);
        registerDao(WebAdBean.class, webAdBeanDao);
        registerDao(HotWordBean.class, hotWordBeanDao);
        registerDao(DownloadFileBean.class, downloadFileBeanDao);
        registerDao(DeleteFileBean.class, deleteFileBeanDao);
        registerDao(NovelBean.class, novelBeanDao);
        registerDao(LocalNovelBean.class, localNovelBeanDao);
        registerDao(NovelChapterBean.class, novelChapterBeanDao);
        registerDao(BookmarkBean.class, bookmarkBeanDao);
        registerDao(NovelBookMarkBean.class, novelBookMarkBeanDao);
        registerDao(SeenNewsBean.class, seenNewsBeanDao);
        registerDao(SearchBean.class, searchBeanDao);
        registerDao(WebAdWhilteBean.class, webAdWhilteBeanDao);
        registerDao(SearchRecommendBean.class, searchRecommendBeanDao);
        registerDao(WebNovelHistoryBean.class, webNovelHistoryBeanDao);
        registerDao(HomeBookmarkBean.class, homeBookmarkBeanDao);
        registerDao(WebNovelBean.class, webNovelBeanDao);
        // Lookup uses the exact entity class. NovelSearchHistory is therefore registered under its
        // own class, even though its name does not end in Bean like the other 17.
        registerDao(NovelSearchHistory.class, novelSearchHistoryDao);
    }
    
    /**
     * Calls clearIdentityScope() only on this session's own cloned objects, never on the entries of the map passed
     * to the constructor. A DAO added to the constructor must also be added here, or its object is
     * left untouched.
     */
    public void clear() {
        // Clearing drops the cached entities, so the next load of a key reads the row from the
        // database again instead of returning the object held before. A config whose type was None
        // has no scope, and the call leaves it as it is.
        webHistoryBeanDaoConfig.clearIdentityScope();
        webAdBeanDaoConfig.clearIdentityScope();
        hotWordBeanDaoConfig.clearIdentityScope();
        downloadFileBeanDaoConfig.clearIdentityScope();
        deleteFileBeanDaoConfig.clearIdentityScope();
        novelBeanDaoConfig.clearIdentityScope();
        localNovelBeanDaoConfig.clearIdentityScope();
        novelChapterBeanDaoConfig.clearIdentityScope();
        bookmarkBeanDaoConfig.clearIdentityScope();
        novelBookMarkBeanDaoConfig.clearIdentityScope();
        seenNewsBeanDaoConfig.clearIdentityScope();
        searchBeanDaoConfig.clearIdentityScope();
        webAdWhilteBeanDaoConfig.clearIdentityScope();
        searchRecommendBeanDaoConfig.clearIdentityScope();
        webNovelHistoryBeanDaoConfig.clearIdentityScope();
        homeBookmarkBeanDaoConfig.clearIdentityScope();
        webNovelBeanDaoConfig.clearIdentityScope();
        novelSearchHistoryDaoConfig.clearIdentityScope();
    }

    /**
     * Every getter returns the instance built in the constructor, so all callers of one session
     * share the same DAO and, with a Session scope, the same cached entities.
     */
    public BookmarkBeanDao getBookmarkBeanDao() {
        return bookmarkBeanDao;
    }

    public DeleteFileBeanDao getDeleteFileBeanDao() {
        return deleteFileBeanDao;
    }

    public DownloadFileBeanDao getDownloadFileBeanDao() {
        return downloadFileBeanDao;
    }

    public HomeBookmarkBeanDao getHomeBookmarkBeanDao() {
        return homeBookmarkBeanDao;
    }

    public HotWordBeanDao getHotWordBeanDao() {
        return hotWordBeanDao;
    }

    public LocalNovelBeanDao getLocalNovelBeanDao() {
        return localNovelBeanDao;
    }

    public NovelBeanDao getNovelBeanDao() {
        return novelBeanDao;
    }

    public NovelBookMarkBeanDao getNovelBookMarkBeanDao() {
        return novelBookMarkBeanDao;
    }

    public NovelChapterBeanDao getNovelChapterBeanDao() {
        return novelChapterBeanDao;
    }

    public SearchBeanDao getSearchBeanDao() {
        return searchBeanDao;
    }

    public SearchRecommendBeanDao getSearchRecommendBeanDao() {
        return searchRecommendBeanDao;
    }

    public SeenNewsBeanDao getSeenNewsBeanDao() {
        return seenNewsBeanDao;
    }

    public WebAdBeanDao getWebAdBeanDao() {
        return webAdBeanDao;
    }

    public WebAdWhilteBeanDao getWebAdWhilteBeanDao() {
        return webAdWhilteBeanDao;
    }

    public WebHistoryBeanDao getWebHistoryBeanDao() {
        return webHistoryBeanDao;
    }

    public WebNovelBeanDao getWebNovelBeanDao() {
        return webNovelBeanDao;
    }

    public WebNovelHistoryBeanDao getWebNovelHistoryBeanDao() {
        return webNovelHistoryBeanDao;
    }

    /**
     * Like the getters above, this one never returns null once the constructor has finished. Each
     * getter reads a final field assigned before the constructor returns.
     */
    public NovelSearchHistoryDao getNovelSearchHistoryDao() {
        return novelSearchHistoryDao;
    }

}
