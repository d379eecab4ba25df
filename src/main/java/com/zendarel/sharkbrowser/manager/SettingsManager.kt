/*
 * Stores the program's settings and user state through put and getValue, thin pass-throughs to
 * SpUtils under string keys, with typed getters that supply a default for each key. Objects go in
 * as JSON text through putJson and come back through fromJson, which gives null when nothing or an
 * empty string is stored. Per-item entries append a host, category, domain or label to a fixed key
 * prefix. A few getters derive their answer from other entries, such as getSearchUrl,
 * getUserAgent, isLoggedIn and hasTabsToRestore, and isDownloadRefresh is the one value held only
 * in memory.
 */
package com.zendarel.sharkbrowser.manager

import com.calsavik.base.BaseAppliaction
import com.calsavik.base.util.GsonHolder
import com.calsavik.base.util.SpUtils
import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.data.KingTabData
import com.zendarel.sharkbrowser.data.NovelParserData
import com.zendarel.sharkbrowser.data.RecommendWebsiteData
import com.zendarel.sharkbrowser.data.SearchEngine
import com.zendarel.sharkbrowser.data.SectionData
import com.zendarel.sharkbrowser.data.UserData
import com.zendarel.sharkbrowser.data.WebAccount
import com.zendarel.sharkbrowser.data.WebsiteData
import com.zendarel.sharkbrowser.db.bean.HomeTabBean
import com.zendarel.sharkbrowser.db.bean.NewsRetBean
import com.zendarel.sharkbrowser.fragment.UaSettingKeys
import com.zendarel.sharkbrowser.presenter.HomeTabListToken
import com.zendarel.sharkbrowser.presenter.SectionTypeToken
import java.io.File
import java.lang.reflect.Type

/**
 * The program's settings and user state, kept in the app's SharedPreferences (the SpUtils file).
 * Server responses cached here are stored as their raw JSON and parsed on read.
 */
object SettingsManager {

    /**
     * Fallback desktop identifier, used by getUserAgent when desktop mode is on and no desktop
     * identifier has been saved under its key.
     */
    private const val PC_USER_AGENT =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36"
    /**
     * Built-in search templates with {keyword} and {key} placeholders; in this object only their
     * text before the first '?' is used, by getSearchUrl.
     */
    private const val BAIDU_SEARCH = "https://m.baidu.com/s?from={key}&word={keyword}"
    private const val SOGOU_SEARCH = "https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}"
    private const val SHENMA_SEARCH = "https://yz.m.sm.cn/s?from={key}&q={keyword}"
    private const val QIHOO_SEARCH = "http://m.so.com/s?q={keyword}&src=home&srcg={key}&nav=0"
    /**
     * Marker stored under key_into_reader for no open book; getIntoReader returns it by default
     * and isIntoReader compares against it.
     */
    private const val NONE = "无"

    /**
     * Every setter below goes through here; the value is passed on to SpUtils with its runtime
     * type unchanged.
     */
    fun put(key: String, value: Any?) = SpUtils.putValue(key, value)

    /**
     * The type of default fixes T, so getInt's Int default makes the result an Int.
     */
    fun <T> getValue(key: String, default: T): T = SpUtils.getValue(key, default)

    /**
     * Unless a caller passes its own, the typed getters default to false, 0, 0L and an empty
     * string.
     */
    fun getBoolean(key: String, default: Boolean = false) = getValue(key, default)

    fun getInt(key: String, default: Int = 0) = getValue(key, default)

    fun getLong(key: String, default: Long = 0L) = getValue(key, default)

    fun getString(key: String, default: String = "") = getValue(key, default)

    /**
     * An empty stored string, which is also getString's default for a missing key, returns null
     * without calling Gson; any other text is parsed into type. gson!! throws if GsonHolder has
     * not created its instance.
     */
    private fun <T> fromJson(key: String, type: Type): T? =
        getString(key).takeIf { it.isNotEmpty() }?.let { GsonHolder.gson!!.fromJson<T>(it, type) }

    /**
     * Serialises value to JSON text and stores it as a string, so the matching read must go
     * through fromJson with the same type.
     */
    private fun putJson(key: String, value: Any?) = put(key, GsonHolder.gson!!.toJson(value))

    // 服务端下发的配置参数
    fun getUserConfig() = getString("key_user_config")

    /**
     * Saved raw; getUserConfig returns the text unparsed.
     */
    fun saveUserConfig(json: String) = put("key_user_config", json)

    // 崩溃报告：下次启动时上报后清空
    var bugMessage: String
        get() = getString("key_bug_message")
        set(value) = put("key_bug_message", value)

    // 搜索引擎：为空时按 searchEngineIndex 选择内置引擎（1 百度，2 搜狗，3 神马，4 360）
    var searchEngineUrl: String
        get() = getString("key_search_engine_url")
        set(value) = put("key_search_engine_url", value)

    /**
     * Read-only here with a default of 1; getSearchUrl maps 2, 3 and 4 to their templates and
     * every other index to the first.
     */
    val searchEngineIndex: Int
        get() = getInt("key_search_engine_index", 1)

    // The part of the engine's url before its query, which every result page of that engine holds.
    fun getSearchUrl() = searchEngineUrl.ifEmpty {
        // A stored custom url wins; otherwise the index picks a template. Either way
        // substringBefore keeps the text before the first '?', so "a/s?q=x" gives "a/s" and a url
        // without '?' comes back whole.
        when (searchEngineIndex) { 2 -> SOGOU_SEARCH; 3 -> SHENMA_SEARCH; 4 -> QIHOO_SEARCH; else -> BAIDU_SEARCH }
    }.substringBefore('?')

    /**
     * Values for the {key} placeholders of the built-in templates, one entry per engine, empty
     * when never saved.
     */
    fun getBaiduKey() = getString("key_baidu_from")

    fun getSougouKey() = getString("key_sougou_from")

    fun getShenmaKey() = getString("key_shenma_from")

    fun getQihooKey() = getString("key_qihoo_from")

    /**
     * Never null: missing or empty storage gives an empty list.
     */
    fun getSearchEngines(): List<SearchEngine> =
        fromJson("key_search_engines", object : TypeToken<List<SearchEngine>>() {}.type) ?: emptyList()

    /**
     * Reads, appends and writes back the whole list; no check is made for an engine with the same
     * url, so saving one twice stores it twice.
     */
    fun saveSearchEngine(engine: SearchEngine) = putJson("key_search_engines", getSearchEngines() + engine)

    // Replaces the stored engine with the same url, or drops it when remove is true.
    fun updateSearchEngine(engine: SearchEngine, remove: Boolean = false) = putJson("key_search_engines",
        getSearchEngines().mapNotNull { if (it.url != engine.url) it else if (remove) null else engine })

    // 浏览器标识：电脑版时取电脑版标识，否则取移动版标识（为空时用系统默认）
    fun getUserAgent(): String = if (getBoolean("curuserAgentPC"))
        /**
         * The desktop branch falls back to PC_USER_AGENT and the mobile branch to an empty string,
         * which format shows as the system default.
         */
        getString(UaSettingKeys.uaPcIdentifyKey, PC_USER_AGENT) else getString(UaSettingKeys.uaMbIdentifyKey)

    // A browser identifier as the settings show it: an empty one is the system's own.
    fun format(ua: String) = ua.ifEmpty { "系统默认" }

    // 用户
    var userData: UserData?
        get() = fromJson("key_user_data", UserData::class.java)
        set(value) = put("key_user_data", if (value == null) "" else GsonHolder.gson!!.toJson(value))

    /**
     * Parses the stored user JSON on each read; the userData setter stores an empty string for
     * null, which fromJson turns back into null, so assigning null logs out.
     */
    val isLoggedIn: Boolean
        get() = userData != null

    /**
     * Empty string when logged out or when the user has no unionId.
     */
    fun getUserId() = userData?.unionId ?: ""

    fun getJGuid() = getString("key_jguid")

    /**
     * Auto sync is on until it is switched off.
     */
    fun getAutoSync() = getBoolean("key_auto_sync", true)

    fun setAutoSync(enable: Boolean) = put("key_auto_sync", enable)

    /**
     * A sync counts as done once any non-empty last-sync time is stored.
     */
    fun hasSynced() = getLastSyncTime().isNotEmpty()

    fun getSyncState() = getInt("key_sync_state")

    fun getLastSyncTime() = getString("key_last_sync_time")

    fun getSyncKey() = getString("key_sync_key")

    // 隐私模式（书签）与无痕模式（浏览）
    fun isPrivacyMode() = getBoolean("key_privacy_mode")

    /**
     * Privacy mode also drives isHistoryLockEnabled below.
     */
    fun setPrivacyMode(enable: Boolean) = put("key_privacy_mode", enable)

    fun isNonTraceMode() = getBoolean("key_non_trace_mode")

    fun setNonTraceMode(enable: Boolean) = put("key_non_trace_mode", enable)

    // 网页设置
    fun isNightMode() = getBoolean("key_night_mode")

    fun setNightMode(enable: Boolean) = put("key_night_mode", enable)

    fun isNoImageMode() = getBoolean("key_no_image_mode")

    fun setNoImageMode(enable: Boolean) = put("key_no_image_mode", enable)

    /**
     * Ad blocking defaults to on; the subscribed flag below defaults to off.
     */
    fun isAdBlockEnabled() = getBoolean("key_adblock_enable", true)

    fun setAdBlockEnabled(enable: Boolean) = put("key_adblock_enable", enable)

    fun isAdblockSubscribed() = getBoolean("key_adblock_subscribed")

    /** The user's own ad hosts and the sites where ads are let through, kept as JSON lists. */
    fun loadWebBlacklist(): List<String>? = fromJson("key_web_blacklist", object : TypeToken<List<String>>() {}.type)

    /**
     * Null rather than empty when nothing is stored, unlike getSearchEngines.
     */
    fun loadWebAdWhiteList(): List<String>? = fromJson("key_web_ad_white_list", object : TypeToken<List<String>>() {}.type)

    /** The script run in each loaded page to hide the ads marked there. */
    fun loadAdJsString() = getString("key_web_ad_js")

    /** The text file of custom ad rules, one per line. */
    fun getAdLibraryFilePath(): String = File(BaseAppliaction.getInstance().filesDir, "adLibrary.txt").path

    /**
     * Defaults to 1 when never set.
     */
    fun getAdNetworkMode() = getInt("key_ad_network_mode", 1)

    fun setAdNetworkMode(mode: Int) = put("key_ad_network_mode", mode)

    // 网页字体大小（百分比）
    fun getWebTextZoom() = getInt("key_web_text_zoom", 100)

    fun setWebTextZoom(zoom: Int) = put("key_web_text_zoom", zoom)

    /**
     * Page recovery and swipe navigation both default to on.
     */
    fun getPageRecover() = getBoolean("key_page_recover", true)

    fun setPageRecover(enable: Boolean) = put("key_page_recover", enable)

    fun getSwipeBackNext() = getBoolean("key_swipe_back_next", true)

    fun setSwipeBackNext(enable: Boolean) = put("key_swipe_back_next", enable)

    // The bookmarks privacy switch locks the bookmark and history screen.
    fun isHistoryLockEnabled() = isPrivacyMode()

    /**
     * History recording defaults to on when the key was never written.
     */
    val isHistoryEnabled: Boolean
        get() = getBoolean("key_history_enable", true)

    // Set when a search is made, so the next loaded page records one search entry.
    fun isSearchHistoryEnabled() = getBoolean("key_search_history_enable")

    fun setSearchHistoryEnabled(enable: Boolean) = put("key_search_history_enable", enable)

    /**
     * Defaults to on.
     */
    fun isBookmarkRelevanceEnabled() = getBoolean("key_bookmark_relevance", true)

    fun setBookmarkRelevanceEnabled(enable: Boolean) = put("key_bookmark_relevance", enable)

    // 网页密码：按网站保存
    fun getWebAccount(host: String): WebAccount? = fromJson("key_web_account_$host", WebAccount::class.java)

    /**
     * One JSON entry per host under key_web_account_<host>; saving for the same host replaces the
     * earlier account.
     */
    fun saveWebAccount(host: String, account: WebAccount) = putJson("key_web_account_$host", account)

    fun getCopyLink() = getString("key_copy_link")

    fun setCopyLink(link: String) = put("key_copy_link", link)

    /**
     * Splits the comma-joined list and needs an exact entry match, so blocking "ab" does not stop
     * the prompt for "abc".
     */
    fun shouldAskOpenApp(scheme: String) = scheme !in getString("key_blocked_app_schemes").split(",")

    /**
     * Appends a comma and the scheme without checking whether that scheme is already stored.
     */
    fun blockOpenApp(scheme: String) =
        put("key_blocked_app_schemes", getString("key_blocked_app_schemes") + "," + scheme)

    /**
     * One flag per domain under key_pc_video_remind_<domain>.
     */
    fun setPcVideoRemind(domain: String, remind: Boolean) = put("key_pc_video_remind_$domain", remind)

    /**
     * Each of these clearing options defaults to off.
     */
    fun isClearSearchHistory() = getBoolean("key_clear_search_history")

    fun isClearBrowsingHistory() = getBoolean("key_clear_browsing_history")

    fun isClearCacheOnExit() = getBoolean("key_clear_cache_on_exit")

    fun isClearWebStorage() = getBoolean("key_clear_web_storage")

    fun isClearCookies() = getBoolean("key_clear_cookies")

    // Empties the app's cache directory, where the web views keep their cache.
    fun clearCache() = BaseAppliaction.getInstance().cacheDir.listFiles()?.forEach { it.deleteRecursively() }

    // 标签页：退出时停在网页上才恢复
    fun setWebPageShowing(showing: Boolean) = put("key_web_page_showing", showing)

    /**
     * Inverted read: restoring is skipped unless setWebPageShowing last stored true, and a
     * never-written key also counts as skipped.
     */
    fun isTabRestoreSkipped() = !getBoolean("key_web_page_showing")

    fun setBackHome(home: Boolean) = put("key_back_home", home)

    fun isStartWithBlank() = getBoolean("key_start_with_blank")

    fun isLastTabClosed() = getBoolean("key_last_tab_closed")

    /**
     * Accepts any list, but loadTabDatas parses it as KingTabData, so the items must serialise to
     * that shape.
     */
    fun saveTabDatas(tabs: List<Any>) = putJson("key_tab_datas", tabs)

    /**
     * Null when nothing is stored.
     */
    fun loadTabDatas(): List<KingTabData>? =
        fromJson("key_tab_datas", object : TypeToken<List<KingTabData>>() {}.type)

    /**
     * True only when the stored tabs parse to a non-empty list.
     */
    fun hasTabsToRestore() = !loadTabDatas().isNullOrEmpty()

    // 首页
    fun getShowBookmark() = getBoolean("key_show_bookmark", true)

    /**
     * The home-page section switches in this group all default to shown when never written.
     */
    fun setShowBookmark(show: Boolean) = put("key_show_bookmark", show)

    fun getShowNovel() = getBoolean("key_show_novel", true)

    fun setShowNovel(show: Boolean) = put("key_show_novel", show)

    fun getShowFileManager() = getBoolean("key_show_file_manager", true)

    fun setShowFileManager(show: Boolean) = put("key_show_file_manager", show)

    fun getShowWebNavigation() = getBoolean("key_show_web_navigation", true)

    fun setShowWebNavigation(show: Boolean) = put("key_show_web_navigation", show)

    fun isShowServerFeature() = getBoolean("key_show_server_feature", true)

    fun setShowServerFeature(show: Boolean) = put("key_show_server_feature", show)

    fun isShowMostVisited() = getBoolean("key_show_most_visited", true)

    fun setShowMostVisited(show: Boolean) = put("key_show_most_visited", show)

    fun isDefaultMarkRemoved() = getBoolean("key_default_mark_removed")

    /**
     * One-way: this object only ever writes true here.
     */
    fun setDefaultMarkRemoved() = put("key_default_mark_removed", true)

    /**
     * Defaults to on.
     */
    fun isThemeSyncEnabled() = getBoolean("key_theme_sync", true)

    var isSearchGuideShown: Boolean
        get() = getBoolean("key_search_guide_shown")
        set(value) = put("key_search_guide_shown", value)

    // 悬浮按钮的新功能指引：每个标签只显示一次
    fun isGuideShown(label: String) = getBoolean("key_guide_$label", true)

    /**
     * Writes false, so isGuideShown(label) returns true until this has been called for that label
     * and false from then on.
     */
    fun setGuideShown(label: String) = put("key_guide_$label", false)

    /**
     * A single flag under its own key, separate from the per-label entries above.
     */
    fun isGuideShown() = getBoolean("key_guide_shown")

    fun setGuideShown(shown: Boolean) = put("key_guide_shown", shown)

    fun isFinishGuide() = getBoolean("key_finish_guide")

    fun setFinishGuide(finish: Boolean) = put("key_finish_guide", finish)

    fun setLibraryGuideClosed(closed: Boolean) = put("key_library_guide_closed", closed)

    /**
     * Defaults to true until set.
     */
    fun isNewsNotifyPrompt() = getBoolean("key_news_notify_prompt", true)

    fun setNewsNotifyPrompt(prompt: Boolean) = put("key_news_notify_prompt", prompt)

    // 城市与天气
    fun getCity() = getString("key_city")

    fun saveCity(city: String) = put("key_city", city)

    fun getLatLng() = getString("key_lat_lng")

    fun saveLatLng(latLng: String) = put("key_lat_lng", latLng)

    /**
     * An empty stored string becomes null, so callers see null when no weather is cached.
     */
    fun getWeatherCache(): String? = getString("key_weather_cache").ifEmpty { null }

    fun setWeatherCache(json: String) = put("key_weather_cache", json)

    // 服务端数据缓存
    fun getSectionList() =
        fromJson<List<SectionData>>("key_section_json", SectionTypeToken().type)?.firstOrNull()?.wl

    /**
     * Saved raw; getSectionList parses it as a list and returns only the first element's wl, or
     * null when the list is missing or empty.
     */
    fun saveSectionJson(json: String) = put("key_section_json", json)

    /**
     * Parsed with HomeTabListToken's type on each read; null when nothing is saved.
     */
    fun getHomeTabsCache(): List<HomeTabBean>? = fromJson("key_home_tabs_cache", HomeTabListToken().type)

    fun saveHomeTabsCache(json: String) = put("key_home_tabs_cache", json)

    fun loadWebsiteData(): WebsiteData? = fromJson("key_website_data", WebsiteData::class.java)

    fun saveWebsiteData(json: String) = put("key_website_data", json)

    /**
     * Only the first element's lstWebSite is returned; an empty list gives null.
     */
    fun getCachedSites() = fromJson<List<RecommendWebsiteData>>("key_cached_sites",
        object : TypeToken<List<RecommendWebsiteData>>() {}.type)?.firstOrNull()?.lstWebSite

    fun saveCachedSites(json: String) = put("key_cached_sites", json)

    /**
     * Null when nothing is stored under its key.
     */
    fun getNovelParserDataList(): List<NovelParserData>? =
        fromJson("key_novel_parser_data", object : TypeToken<List<NovelParserData>>() {}.type)

    fun getNovelComposeJs() = getString("key_novel_compose_js")

    // 资讯：按分类保存
    fun getNewsCache(category: String): NewsRetBean? = fromJson("key_news_cache_$category", NewsRetBean::class.java)

    /**
     * One entry per category: category "a" is stored under key_news_cache_a, and getNewsCache
     * parses it back into NewsRetBean.
     */
    fun saveNewsCache(json: String, category: String) = put("key_news_cache_$category", json)

    fun getCacheNum(category: String) = getInt("key_news_cache_num_$category")

    fun setCacheNum(category: String, num: Int) = put("key_news_cache_num_$category", num)

    /**
     * Per category, 2 when never set.
     */
    fun getLoadMoreIndex(category: String) = getInt("key_news_load_more_index_$category", 2)

    fun setLoadMoreIndex(category: String, index: Int) = put("key_news_load_more_index_$category", index)

    /**
     * Per category, -1 when never set.
     */
    fun getStartIndex(category: String) = getInt("key_news_start_index_$category", -1)

    fun setStartIndex(category: String, index: Int) = put("key_news_start_index_$category", index)

    fun getKeys(category: String) = getString("key_news_keys_$category")

    fun setKeys(category: String, keys: String) = put("key_news_keys_$category", keys)

    /**
     * One passback string per category.
     */
    fun setPassback(category: String, passback: String) = put("key_news_passback_$category", passback)

    /**
     * 0 when the category was never refreshed.
     */
    fun getLastRefreshTime(category: String) = getLong("key_news_refresh_time_$category")

    fun setLastRefreshTime(category: String, time: Long) = put("key_news_refresh_time_$category", time)

    // 自动刷新默认 20 分钟，整体刷新默认 60 分钟（毫秒）
    fun getAutoRefreshTime(category: String) = getInt("key_news_auto_refresh_$category", 20 * 60 * 1000)

    /**
     * Milliseconds; the default is 20 * 60 * 1000 = 1,200,000.
     */
    fun setAutoRefreshTime(category: String, time: Int) = put("key_news_auto_refresh_$category", time)

    /**
     * Milliseconds; the default is 60 * 60 * 1000 = 3,600,000.
     */
    fun getAllRefreshTime(category: String) = getInt("key_news_all_refresh_$category", 60 * 60 * 1000)

    fun setAllRefreshTime(category: String, time: Int) = put("key_news_all_refresh_$category", time)

    // 下载与文件管理
    var downloadNum: String
        get() = getString("key_download_num", "3")
        set(value) = put("key_download_num", value)

    /**
     * Mobile-network downloads default to off.
     */
    fun isMobileDownloadAllowed() = getBoolean("key_mobile_download")

    // Set when a download finishes, cleared once the file manager is opened.
    var fileManagerNotify: Boolean
        get() = getBoolean("key_file_manager_notify")
        set(value) = put("key_file_manager_notify", value)

    fun setFileManagerOpened(opened: Boolean) = put("key_file_manager_opened", opened)

    /**
     * Held only in memory, so it starts false at each process start and is never written to
     * SpUtils.
     */
    var isDownloadRefresh = false

    fun isDownloadsMigrated() = getBoolean("key_downloads_migrated")

    fun setDownloadsMigrated(migrated: Boolean) = put("key_downloads_migrated", migrated)

    // 播放器
    fun playerNeedShrink() = getBoolean("key_player_shrink", true)

    fun setPlayerShrink(shrink: Boolean) = put("key_player_shrink", shrink)

    // 小说阅读
    fun getIntoReader() = getString("key_into_reader", NONE)

    /**
     * Any path other than NONE makes isIntoReader true; storing NONE again makes it false.
     */
    fun setIntoReader(path: String) = put("key_into_reader", path)

    fun isIntoReader() = getIntoReader() != NONE

    fun setLastNovelInfo(info: String) = put("key_last_novel_info", info)

    fun getLastBookPath() = getString("key_last_book_path")

    fun setLastBookPath(path: String) = put("key_last_book_path", path)

    /**
     * Brightness is stored as a string, not a number.
     */
    fun setNovelBrightness(brightness: String) = put("key_novel_brightness", brightness)

    fun setPageModeIndex(index: Int) = put("key_page_mode_index", index)
}
