package com.zendarel.sharkbrowser.presenter

import com.calsavik.base.download.CommonObserver
import com.zendarel.sharkbrowser.api.AppApi
import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.data.NovelWhiteListSite
import com.zendarel.sharkbrowser.ext.toJson
import com.zendarel.sharkbrowser.module.novelreader.NovelReadManager
import com.calsavik.base.util.GsonHolder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.runBlocking
import com.zendarel.sharkbrowser.data.SearchEngine
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.json.JSONException
import org.json.JSONObject

/**
 * Start-up configuration: the browser's config params from the server, the built-in search
 * engines, and the server's home bookmarks and quick-access sites.
 */
class ConfigPresenter {

    /** Fetches the config params and keeps them as the user config, then applies them. */
    fun loadConfig() {
        // requestQqUserInfo is the request of the config params (AndroidApp/ConfigParam.html).
        SharkApiImpl().requestQqUserInfo(object : CommonObserver() {
            override fun onSuccess(retString: String) {
                SettingsManager.saveUserConfig(retString)
                setConfig(retString)
            }

            override fun onFailure(status: String, msg: String) {}
        })
    }

    /** Each entry of the config object becomes the setting "key_<name>". */
    fun setConfig(config: String) {
        try {
            val json = JSONObject(config)
            json.keys().forEach { SettingsManager.put("key_$it", json.get(it).toString()) }
        } catch (e: JSONException) {
        }
    }

    /** The four built-in engines are stored once, so they lead the engine list. */
    fun loadSearchEngines() {
        if (SettingsManager.getSearchEngines().isNotEmpty()) return
        listOf(
            SearchEngine("1", "https://m.baidu.com/s?from={key}&word={keyword}", "百度", null, true),
            SearchEngine("2", "https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}", "搜狗", null, true),
            SearchEngine("3", "https://yz.m.sm.cn/s?from={key}&q={keyword}", "神马", null, true),
            SearchEngine("4", "http://m.so.com/s?q={keyword}&src=home&srcg={key}&nav=0", "360搜索", null, true)
        ).forEach { SettingsManager.saveSearchEngine(it) }
    }

    fun loadHomeBookmarks() = HomeBookmarkPresenter().loadHomeBookmarks()

    fun loadQuickAccess() = RecommendWebsitePresenter().getRecommendSite()

    /**
     * The reader's rules (requestBookshelf is the read-mode list) and the sites that never get the
     * reader: the whitelist comes as the entries newer than the stored ts, added to those kept.
     */
    fun loadNovelRules() {
        SharkApiImpl().requestBookshelf(object : CommonObserver() {
            override fun onSuccess(retString: String) {
                SettingsManager.put("key_novel_parser_data", retString)
            }

            override fun onFailure(status: String, msg: String) {}
        })
        val ret = try { runBlocking { AppApi.getNovelWhiteList() } } catch (e: Exception) { return }
        if (ret.code != 10000) return
        val json = JSONObject(ret.data)
        val type = object : TypeToken<List<NovelWhiteListSite>>() {}.type
        val added = GsonHolder.gson?.fromJson<List<NovelWhiteListSite>>(json.optString("list"), type) ?: return
        val kept = GsonHolder.gson?.fromJson<List<NovelWhiteListSite>>(SettingsManager.getString("key_novel_white_list"), type)
        val list = ((kept ?: emptyList()) + added).distinct()
        SettingsManager.put("key_novel_white_list", list.toJson())
        SettingsManager.put("key_novel_white_list_ts", json.optString("ts"))
        NovelReadManager.setNovelWhiteList(list)
    }
}
