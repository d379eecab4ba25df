/*
 * Decides whether web requests are blocked, and keeps the lists that decision needs in this one
 * process-wide object. A request goes through blocks, which rejects a fixed host list outright and
 * then calls matches. matches first checks a custom substring list built from a local ad library
 * file and database-stored user entries, then the web ad white list, and only then a rule engine
 * loaded by reflection. Most lists are loaded lazily and cached in fields. Until init or
 * loadAdBlockerAndInit creates the engine, delegated calls do nothing or return empty results.
 */
package com.zendarel.sharkbrowser.manager

import android.app.Application
import com.zalsara.presenter.AdblockPlusPresenter
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.ext.getDomainStr
import com.zendarel.sharkbrowser.ext.isIgnoredLine
import com.zendarel.sharkbrowser.module.webwidget.KingWebHelper
import com.zendarel.sharkbrowser.pluginmanagement.api.AdBlockUpdateListener
import com.zendarel.sharkbrowser.pluginmanagement.api.AdBlocker
import com.zendarel.sharkbrowser.widget.filterutil.ReadTxtToListUtil
import com.calsavik.ext.logTagged
import com.calsavik.ext.logVerbose
import com.zendarel.sharkbrowser.db.DaoHelper
import org.jetbrains.anko.doAsync
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Pattern

object AdBlockManager : AdBlocker {
    private const val PKG_ADBLOCKER = "com.pl.adblocker.AdBlockerProxy"
    /**
     * Rule engine created by reflection; while it is null, every override that delegates to it is
     * a no-op.
     */
    private var mAdBlocker: AdBlocker? = null
    /**
     * Set when blocking is enabled but the engine is not loaded yet, so loadAdBlockerAndInit
     * repeats checkIsNeedUpdate once the engine exists.
     */
    private var mCheckedIsNeedUpdate = false
    /**
     * Ads blocked since the last flush; it is changed only under this object's lock.
     */
    private var mBlockedAdNumber: Long = 0L
    /**
     * isMatching, isRestart and lastThread are read and written under this object's lock in
     * matches; isMatching stays true while an engine match runs.
     */
    private var isMatching = false
    private var isRestart = false
    private var lastThread: Thread? = null
    private var webBlacklist: List<String>? = null
    private var mWebAdWhiteList: List<String>?=null
    private var mWebAdJsString: String? = null
    private var webBlacklist111: MutableList<String>? = null
    /**
     * User entries last added to webBlacklist111, kept so updateUserAddAd can remove them before
     * adding the fresh set.
     */
    private var spAdList: MutableList<String> = ArrayList()
    private var mAdblockWhiteList: List<String>? = null
    private var sUserAdblockWhiteList: List<String> = ArrayList()

    /**
     * Rejected by blocks even with ad blocking off; a host matches exactly or as a subdomain, so
     * "a.rc79.cc" is caught.
     */
    private val blockedHosts = mutableListOf(
        "rc79.cc", "v25t.cc", "fj130.cc", "rc43.cc", "ezag.vip",
        "l.tyrantdb.com", "fj211.cc", "c3va5.top", "ctfgjp.vip", "2r3n2c.vip",
        "ltzb07.com", "cj041.cc", "12aa.12aa.tv", "98066.net", "wf7h.vip"
    )

    /**
     * Both white lists load on a background thread when the object is first touched;
     * getMAdblockWhiteList reads an asset file.
     */
    init {
        doAsync{
            loadUserAdblockWhiteList()
            getMAdblockWhiteList()
        }
    }

    fun getWebBlacklist(): List<String>? {
        // An empty cached list counts as unloaded, so settings are read again on each call until
        // they return something non-empty.
        if (webBlacklist != null && webBlacklist!!.isNotEmpty()) return webBlacklist
        webBlacklist = SettingsManager.loadWebBlacklist()
        return webBlacklist
    }

    private val webBlacklist111Ext: MutableList<String>?
        get() {
            // Built once; later reads return this same list, which updateUserAddAd edits in place.
            if (webBlacklist111 == null) {
                // Copy-on-write: the pages' request threads read it while updateUserAddAd changes it.
                webBlacklist111 = CopyOnWriteArrayList(ReadTxtToListUtil.getFileContent(SettingsManager.getAdLibraryFilePath()))
                // updateUserAddAd is asynchronous, so the user entries join the list some time
                // after this first return.
                updateUserAddAd()
            }
            return webBlacklist111
        }

    private val webAdWhiteListOrNull: List<String>?
        get() {
            if (mWebAdWhiteList != null && mWebAdWhiteList!!.isNotEmpty()) return mWebAdWhiteList
            // Falls back to the bundled asset white list when settings hold none.
            mWebAdWhiteList = SettingsManager.loadWebAdWhiteList() ?: getMAdblockWhiteList()
            return mWebAdWhiteList
        }

    override fun addAdLiabary(url: String) {
        mAdBlocker?.addAdLiabary(url)
    }

    fun getBlockedHosts(): List<String> = blockedHosts

    /**
     * Whether a tab's request for [url] from a page of [pageHost] is blocked: the fixed hosts
     * always; the rules while ad blocking is on, unless the user let the site's ads through.
     */
    fun blocks(url: String, pageHost: String?): Boolean {
        val host = url.getDomainStr().toLowerCase()
        // Lowercasing the host makes this comparison, and later domain checks, ignore case.
        if (blockedHosts.any { host == it || host.endsWith(".$it") }) return true
        // Without a page host, only the fixed hosts apply and the rule checks are skipped.
        val page = "http://${pageHost ?: return false}"
        if (!SettingsManager.isAdBlockEnabled() || !KingWebHelper.adBlockEnableForUserSetting(page)) return false
        return matches(url, page, null)
    }

    fun flushBlockedAdNumber() {
        // Reading, adding and resetting under one lock means increments made by matches in between
        // are not lost.
        synchronized(this) {
            val adNumber = SettingsManager.getLong("key_blocked_ad_number", 0L)
            SettingsManager.put("key_blocked_ad_number", adNumber + mBlockedAdNumber)
            mBlockedAdNumber = 0L
        }
    }

    fun updateUserAddAd() {
        doAsync {
            // Removing the previous user entries first keeps repeated calls from stacking
            // duplicates.
            webBlacklist111Ext?.removeAll(spAdList)
            val session = DBManager.daoSession
            val webAdBeanDao = session?.webAdBeanDao
            if (webAdBeanDao != null) {
                // Each row gives its src if set, else its href; rows with both empty are dropped.
                spAdList = DaoHelper.queryAll(webAdBeanDao)
                    .filter { it.src.isNotEmpty() || it.href.isNotEmpty() }
                    .mapNotNull { if (it.src.isNotEmpty()) it.src else it.href }
                    .toMutableList()
                // The list is refilled only when the database session exists; otherwise the old
                // user entries stay removed.
                webBlacklist111Ext?.addAll(spAdList)
                webBlacklist111Ext?.add("m.weibo.cn/api/container/getIndex?containerid")
                webBlacklist111Ext?.add("tp.vinuxhome.com")
            }
        }
    }

    override fun getElementHidingSelectors(): List<String> = mAdBlocker?.getElementHidingSelectors() ?: ArrayList()

    override fun init(context: Application) {
        // Once an engine exists, later calls return at once.
        if (mAdBlocker != null) {
            return
        }
        try {
            mAdBlocker = context.classLoader.loadClass(PKG_ADBLOCKER)
                .newInstance() as AdBlocker
            // The engine is initialized only inside this callback, after the library request
            // answers; a non-empty answer is added first.
            AdblockPlusPresenter().requestAdLibrary {
                if (it.isNotEmpty()){
                    addAdLiabary(it)
                }
                mAdBlocker?.init(context)
                if (mAdBlocker!=null){
                    SettingsManager.setAdBlockEnabled(true)
                }
            }
        } catch (e: Exception) {
            // A failure to load or create the engine class turns ad blocking off in settings.
            SettingsManager.setAdBlockEnabled(false)
            logVerbose(this, "adblocker init error:" + e.message)
        }

    }

    override fun matches(url: String, referrer: String, requestor: String?): Boolean {
        // A custom-list hit counts as blocked without consulting the white list or engine.
        if (containCustomAD(url)) {
            synchronized(this) { mBlockedAdNumber++ }
            return true
        }

        val webAdWhiteList: List<String>? = webAdWhiteListOrNull
        if (webAdWhiteList != null) {
            // Referrer hosts on the web ad white list are never blocked
            val host = referrer.getDomainStr().toLowerCase()
            // The check uses the referrer's domain, so a white-listed page lets all its requests
            // through.
            if (webAdWhiteList.contains(host)) {
                return false
            }
            // A previous match did not finish: re-initialize the blocker once
            synchronized(this) {
                // A set isMatching means an earlier engine call never reached its reset. The
                // engine is re-initialized once, if no thread is recorded or the same thread
                // returns, and isRestart blocks further restarts until a match completes.
                if (isMatching && !isRestart) {
                    if (lastThread == null || lastThread == Thread.currentThread()) {
                        isRestart = true
                        logVerbose(this, "adblocker matches init restart")
                        mAdBlocker?.init(SharkApp.instance)
                    }
                }
                lastThread = Thread.currentThread()
                isMatching = true
            }
            // The engine runs outside the lock, so concurrent requests are not serialized behind
            // one another.
            val matches = mAdBlocker?.matches(url, referrer, requestor) ?: false
            if (matches) {
                synchronized(this) { mBlockedAdNumber++ }
            }
            synchronized(this) {
                isMatching = false
                isRestart = false
            }
            return matches
        }
        return false
    }

    override fun removeListenr() {
        mAdBlocker?.removeListenr()
    }

    override fun setEnable(context: Application, enable: Boolean) {
        mAdBlocker?.setEnable(context, enable)
        if (enable) {
            init(context)
        }
    }

    override fun setUpdateListener(listener: AdBlockUpdateListener) {
        mAdBlocker?.setUpdateListener(listener)
    }

    override fun update(context: Application, adLibrays: List<String>) {
        mAdBlocker?.update(context, adLibrays)
    }

    fun setWebBlacklist(webBlacklist: List<String>?) {
        this.webBlacklist = webBlacklist
    }

    fun getMAdblockWhiteList(): List<String> {
        // A cached list is reused only when non-empty; otherwise the asset is read again.
        val list = mAdblockWhiteList
        if (list != null) {
            if (list.isNotEmpty()) return list
        }
        val input = SharkApp.instance.assets.open("adblockWhiteList.txt")
        input.buffered().reader().use { reader ->
            val strLine2 = reader.readLines()
            // isIgnoredLine drops lines from the asset before they are kept as white-list entries.
            val customADLs = strLine2.filter { it -> !it.isIgnoredLine() }
            mAdblockWhiteList = customADLs
        }
        return mAdblockWhiteList!!
    }

    fun setMAdblockWhiteList(mAdblockWhiteList: List<String>?) {
        this.mAdblockWhiteList = mAdblockWhiteList
    }

    fun getMWebAdJsString(): String? {
        if (mWebAdJsString == null || mWebAdJsString!!.isEmpty()) {
            mWebAdJsString = SettingsManager.loadAdJsString()
        }
        return mWebAdJsString
    }

    fun setMWebAdJsString(mWebAdJsString: String?) {
        this.mWebAdJsString = mWebAdJsString
    }

    private fun containCustomAD(url: String): Boolean {
        var containCustomAD: Boolean = false
        val customAdList: List<String>? = webBlacklist111Ext
        if (customAdList != null) {
            // Each entry is matched as literal text anywhere in the URL.
            containCustomAD = customAdList.any { url.contains(it) }
        }
        if (containCustomAD) {
            logTagged("AdBlockManager", "containCustomAD:$url")
        }
        return containCustomAD

    }

    fun setSUserAdblockWhiteList(sUserAdblockWhiteList: List<String>) {
        this.sUserAdblockWhiteList = sUserAdblockWhiteList
    }

    fun getSUserAdblockWhiteList(): List<String> = sUserAdblockWhiteList

    private fun loadUserAdblockWhiteList() {
        val session = DBManager.daoSession
        val sessions = session?.webAdWhilteBeanDao
        if (sessions != null) {
            // Keeps only each row's url field.
            sUserAdblockWhiteList = sessions.queryBuilder().list().map { it.url }.toMutableList()
        }
    }

    fun checkIsNeedUpdate(context: Application) {
        // With blocking enabled but no engine, only the flag is set and the age check is deferred.
        if (SettingsManager.isAdBlockEnabled() && mAdBlocker == null) {
            mCheckedIsNeedUpdate = true
        } else {
            val lastTime = SettingsManager.getLong("key_last_adblock_update_time")
            // Zero means no update was ever recorded, so nothing is triggered.
            if (lastTime != 0L) {
                // Refresh the selected ad libraries when the last update is older than three days
                if (System.currentTimeMillis() - lastTime > 1000 * 3600 * 24 * 3) {
                    val result = SettingsManager.getString("key_user_select_ad_librays")
                    // The stored selection is one string of library names joined by "|".
                    update(context, result.split("|"))
                }
            }
        }
    }

    fun loadAdBlockerAndInit(context: Application) {
        if (mAdBlocker != null) return
        try {
            if (mAdBlocker == null) {
                mAdBlocker =
                    SharkApp.instance.classLoader.loadClass(PKG_ADBLOCKER).newInstance() as AdBlocker
            }
            mAdBlocker?.init(context)
            if (mAdBlocker!=null){
                SettingsManager.setAdBlockEnabled(true)
            }
            // Runs the age check deferred by checkIsNeedUpdate, now that the engine exists.
            if (mCheckedIsNeedUpdate) {
                checkIsNeedUpdate(context)
            }
        } catch (e: Exception) {
            // Any exception while creating or initializing the engine turns ad blocking off in
            // settings.
            SettingsManager.setAdBlockEnabled(false)
            logVerbose(this, "adblocker init error:" + e.message)
        }
    }
}
