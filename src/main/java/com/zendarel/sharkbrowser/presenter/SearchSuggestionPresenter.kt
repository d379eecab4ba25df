/*
 * Fetches search suggestions for a keyword, choosing a request method and a response parser by
 * comparing SettingsManager.searchEngineUrl with four fixed template strings. Each branch hides
 * the loading indicator, starts a request on a fresh SharkApiImpl with a raw-string
 * CommonObserver, then in onSuccess trims the response down to JSON, collects the suggestion
 * strings and hands them to view.showSuggestions. Parse and request failures end in
 * view.showError. The view is optional: with a null view the requests still run but every result
 * is dropped.
 */
package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.base.download.CommonObserver
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SearchSuggestionPresenter(
        private val view: SearchSuggestionContract.View? = null
) : SearchSuggestionContract.Presenter {
    /**
     * Read once when the presenter is built, defaulting to true when the key is unset, so a later
     * change to the setting only takes effect in a new presenter.
     */
    private var showSuggestionWord = SettingsManager.getBoolean("key_show_search_associateword", true)

    /**
     * Returns without any view call when suggestions are off or when the URL matches none of the
     * four templates; an empty URL takes the first branch.
     */
    override fun getSuggestions(keyword: String) {
        if (!showSuggestionWord) {
            return
        } else {
            if ((SettingsManager.searchEngineUrl == "https://m.baidu.com/s?from={key}&word={keyword}")
                    or SettingsManager.searchEngineUrl.isEmpty()) {
                // The loading indicator is hidden before the request starts, not when its result
                // arrives.
                view?.hideLoading()

                SharkApiImpl().requestSiteList(
                        keyword,
                        object : CommonObserver(CommonObserver.typeRaw) {

                            override fun onSuccess(retString: String) {
                                // Strip the JSONP callback wrapper; the raw response is kept if it has none
                                var json = retString
                                try {
                                    // For cb({"s":["a","b"]}); the start is just past the first
                                    // "(" and the end is the last ");", leaving {"s":["a","b"]}.
                                    // With no ");" lastIndexOf gives -1, so substring throws and
                                    // the catch leaves json unchanged.
                                    json = retString.substring(retString.indexOf("(") + 1, retString.lastIndexOf(");"))
                                } catch (e: StringIndexOutOfBoundsException) {
                                }
                                try {
                                    val jsonObject = JSONObject(json)
                                    // Suggestions are expected under key "s"; a missing key or
                                    // invalid JSON raises JSONException and goes to showError.
                                    val jsonArray = jsonObject.getJSONArray("s")
                                    val words = ArrayList<String>()
                                    for (i in 0 until jsonArray.length()) {
                                        words.add(jsonArray.get(i) as String)
                                    }
                                    view?.showSuggestions(words)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    // A parse failure reports the fixed status "-10000" instead of
                                    // a server status.
                                    view?.showError("-10000", "parce error")

                                }
                            }

                            override fun onFailure(status: String, msg: String) {
                                // Only this branch forwards the request's own status and message
                                // to the view.
                                view?.showError(status, msg)
                            }
                        }
                )
            } else {
                if (SettingsManager.searchEngineUrl == "https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}") {
                    view?.hideLoading()

                    SharkApiImpl().requestCityIndex(
                            keyword,
                            object : CommonObserver(CommonObserver.typeRaw) {

                                override fun onSuccess(retString: String) {
                                    var json = retString
                                    try {
                                        // For ["kw",["a","b"]] the slice starts after the first
                                        // comma and stops before the last "]", leaving ["a","b"].
                                        // Without a "]" lastIndexOf gives -1, substring throws,
                                        // and the raw response is parsed as is.
                                        json = retString.substring(retString.indexOf(",") + 1, retString.lastIndexOf("]"))
                                    } catch (e: StringIndexOutOfBoundsException) {
                                    }
                                    try {
                                        val jsonArray = JSONArray(json)
                                        val words = ArrayList<String>()
                                        for (i in 0 until jsonArray.length()) {
                                            words.add(jsonArray.get(i) as String)
                                        }
                                        view?.showSuggestions(words)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                        view?.showError("-10000", "parce error")
                                    }
                                }

                                override fun onFailure(status: String, msg: String) {
                                    // Request failures here report the same fixed status and
                                    // message as parse failures.
                                    view?.showError("-10000", "parce error")
                                }
                            }
                    )
                } else {
                    if (SettingsManager.searchEngineUrl == "https://yz.m.sm.cn/s?from={key}&q={keyword}") {
                        view?.hideLoading()

                        SharkApiImpl().requestSuggestion(
                                keyword,
                                object : CommonObserver(CommonObserver.typeRaw) {

                                    override fun onSuccess(retString: String) {
                                        var json = retString
                                        try {
                                            // Same slicing as the previous branch: after the first
                                            // comma up to, but not including, the last "]".
                                            json = retString.substring(retString.indexOf(",") + 1, retString.lastIndexOf("]"))
                                        } catch (e: StringIndexOutOfBoundsException) {
                                        }
                                        try {
                                            val jsonArray = JSONArray(json)
                                            val words = ArrayList<String>()
                                            for (i in 0 until jsonArray.length()) {
                                                words.add(jsonArray.get(i) as String)
                                            }
                                            view?.showSuggestions(words)
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            view?.showError("-10000", "parce error")
                                        }
                                    }

                                    override fun onFailure(status: String, msg: String) {
                                        view?.showError("-10000", "parce error")
                                    }
                                }
                        )
                    } else if (SettingsManager.searchEngineUrl == "http://m.so.com/s?q={keyword}&src=home&srcg={key}&nav=0") {
                        view?.hideLoading()

                        // This response is not sliced; it is parsed whole as an object whose
                        // "data" object holds a "sug" array of objects.
                        SharkApiImpl().requestSectionById(
                                keyword,
                                object : CommonObserver(CommonObserver.typeRaw) {

                                    override fun onSuccess(retString: String) {
                                        try {
                                            val jobj = JSONObject(retString)
                                            val jobDt = jobj.getJSONObject("data")
                                            val jsonArray = jobDt.getJSONArray("sug")
                                            // Two passes: the first collects the array's objects,
                                            // the second reads each one's "word" string. A missing
                                            // "word" throws JSONException and ends in showError.
                                            val suggestionsJson = ArrayList<JSONObject>()
                                            for (i in 0 until jsonArray.length()) {
                                                suggestionsJson.add(jsonArray.get(i) as JSONObject)
                                            }
                                            val suggestions = ArrayList<String>()
                                            for (one in suggestionsJson) {
                                                suggestions.add(one.getString("word"))
                                            }
                                            view?.showSuggestions(suggestions)
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            view?.showError("-10000", "parce error")
                                        }
                                    }

                                    override fun onFailure(status: String, msg: String) {
                                        view?.showError("-10000", "parce error")
                                    }
                                }
                        )
                    }
                }
            }
        }
    }
}
