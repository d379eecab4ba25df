/*
 * Downloads a search results page with Jsoup and turns each block marked srcid www_novel_normal
 * into a SearchNovelData. Each one holds the title, the module text and the mu value from the
 * block's data-log JSON. The list is written to the log with the elapsed time, and the next-page
 * link is stored in nextPageUrl. search only delegates, so it blocks on the network and can throw
 * IOException.
 */
package com.zendarel.sharkbrowser.module.novelreader

import com.zendarel.sharkbrowser.data.SearchNovelData
import com.calsavik.ext.logTagged
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup
import java.io.IOException

class NovelSearchParser {

    private var nextPageUrl: String = ""

    @Throws(IOException::class)
    private fun fetchSearchResults(searchUrl: String) {
        val startTime = System.currentTimeMillis()
        // Jsoup get blocks until the page is fetched and parsed, so on Android this has to run off
        // the main thread.
        val doc = Jsoup.connect(searchUrl).userAgent("Mozilla/5.0 (Linux; U; Android 4.4; en-us; Nexus 4 Build/JOP24G) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30").get()
        val parse = doc.getElementsByAttributeValue("srcid", "www_novel_normal")
        val list = mutableListOf<SearchNovelData>()
        for (results in parse) {
            val title = results.getElementsByClass("c-title-text").text()
            val bookmark = results.getElementsByAttributeValue("data-module", "c-sr").text()
            // Elements whose data-log is missing or not JSON are skipped.
            val json = try {
                JSONObject(results.attr("data-log"))
            } catch (e: JSONException) {
                continue
            }
            val mu = json.optString("mu")
            list.add(SearchNovelData(title, bookmark, mu))
        }
        // Prefers the first new-nextpage-only link, then falls back to the first new-nextpage
        // link. It stores an empty string when neither yields a href.
        var nextPageUrl = doc.getElementsByClass("new-nextpage-only").first()?.attr("href")
        if (nextPageUrl.isNullOrEmpty()) {
            nextPageUrl = doc.getElementsByClass("new-nextpage").first()?.attr("href") ?: ""
        }
        this.nextPageUrl = nextPageUrl
        logTagged("NovelSearchParseJsoup", "time:${System.currentTimeMillis() - startTime}")
        logTagged("NovelSearchParseJsoup", "$list")
    }

    fun search(url: String) {
        fetchSearchResults(url)
    }
}
