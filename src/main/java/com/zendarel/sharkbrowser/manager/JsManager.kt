/*
 * Supplies JavaScript snippets for injection into web pages. Most are read from app assets on
 * first access and cached in the object's fields, two can be overridden by a non-empty stored
 * setting, and the rest are string constants. composNovelSearchJs builds a novel search script
 * once from domain lists and a stored template, then returns the cached copy. A JsExtend list is
 * loaded lazily from stored JSON, and updateJsExtendList edits it in memory and writes the whole
 * list back to storage after each change.
 */
package com.zendarel.sharkbrowser.manager

import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.JsExtend
import com.zendarel.sharkbrowser.data.NovelParserData
import com.zendarel.sharkbrowser.ext.persistJsExtendCode
import com.calsavik.base.util.GsonHolder
import com.calsavik.ext.logError

object JsManager {

    /**
     * Sets a page-global flag and does nothing else.
     */
    const val PICTURE_MODE_EXIT_JS = "window.pictureModeIsExit = true;"
    /**
     * A bare expression, so when it runs its value is the number of video elements in the page.
     */
    const val VIDEO_COUNT_JS = "document.getElementsByTagName('video').length"
    //保存读取到JS代码
    var mWhiteVideoJs: String? = null
        get() {
            // Reads the asset once and caches the text; assigning null through the public setter
            // makes the next access read the asset again, while assigning text replaces it without
            // touching the asset.
            if (field == null) {
                val inputStream = SharkApp.instance.assets.open("whitevideo.js")
                field  = inputStream.buffered().reader().use { it.readText() }
            }
            return field
        }

    var crossdomainvideo: String? = null
        get() {
            if (field == null) {
                val inputStream = SharkApp.instance.assets.open("crossdomainvideo.js")
                field  = inputStream.buffered().reader().use { it.readText() }
            }
            return field
        }

    var mVideoJs: String? = null
        get() {
            if (field == null) {
                val inputStream = SharkApp.instance.assets.open("main.js")
                field  = inputStream.buffered().reader().use { it.readText() }
            }
            return field
        }

    var mDetectionVideoJs: String?=null
        get() {
            if (field == null) {
                val inputStream = SharkApp.instance.assets.open("detectionvideo.js")
                field  = inputStream.buffered().reader().use { it.readText() }
            }
            return field
        }

    var mFormFinderJs: String? = null
        get() {
            if (field == null) {
                val inputStream = SharkApp.instance.assets.open("formfinder.js")
                field  = inputStream.buffered().reader().use { it.readText() }
            }
            return field
        }

    var mFormFillJs: String? = null
        get() {
            if (field == null) {
                val inputStream = SharkApp.instance.assets.open("formfill.js")
                field  = inputStream.buffered().reader().use { it.readText() }
            }
            return field
        }

    var mExtendJs: String? = null
        get() {
            if (field == null) {
                val inputStream = SharkApp.instance.assets.open("extend.js")
                field  = inputStream.buffered().reader().use { it.readText() }
            }
            return field
        }

    var mGoogleTranslation: String? = null
        /**
         * The setter is private, so unlike the neighbouring scripts this one can only be filled
         * from the asset.
         */
        private set
        get() {
            if (field == null) {
                val inputStream = SharkApp.instance.assets.open("googleTranslation.js")
                field  = inputStream.buffered().reader().use { it.readText() }
            }
            return field
        }

    var mWebZoomJs: String? = null
        get() {
            if (field == null) {
                val inputStream = SharkApp.instance.assets.open("webzoom.js")
                field  = inputStream.buffered().reader().use { it.readText() }
            }
            return field
        }

    var mNightModeJs: String? = null
        get() {
            if (field == null) {
                val inputStream = SharkApp.instance.assets.open("nightmode.js")
                field  = inputStream.buffered().reader().use { it.readText() }
            }
            return field
        }

    var mPictures: String? = null
        get() {
            if (field == null) {
                val inputStream = SharkApp.instance.assets.open("picturemode.js")
                field  = inputStream.buffered().reader().use { it.readText() }
            }
            return field
        }

    var mBlockAdJs: String? = null
        get() {
            if (field == null) {
                val inputStream = SharkApp.instance.assets.open("adblock.js")
                field  = inputStream.buffered().reader().use { it.readText() }
            }
            return field
        }

    var mCheckNovel: String? = null
        get() {
            if (field == null) {
                // A non-empty stored setting takes precedence over the bundled asset; the choice
                // is made once, so a later change to the setting is not seen until the field is
                // reset to null.
                var checkReadyUrl = SettingsManager.getString("key_common_novel_check")
                logError("showReaderFloatingButton2","mCheckNovel:"+checkReadyUrl)
                if(checkReadyUrl.isNotEmpty()){
                    field  = checkReadyUrl
                }else{
                    val inputStream = SharkApp.instance.assets.open("CheckRovel.js")
                    field  = inputStream.buffered().reader().use { it.readText() }
                }
            }
            return field
        }

    /**
     * Cache for composNovelSearchJs; stays null until a build finds at least one domain.
     */
    private var mNovelComposeDomainsJs: String? = null

    var mInvasiveAdBlockJs: String?=null
    get() {
        if (field == null) {
            // Same override rule as mCheckNovel, read with an empty default.
            var checkReadyUrl = SettingsManager.getValue("key_intrusiv_ad_rule", "")
            logError("mInvasiveAdBlockJs","mInvasiveAdBlockJs:"+checkReadyUrl)
            if(checkReadyUrl.isNotEmpty()){
                field  = checkReadyUrl
            }else{
                val inputStream = SharkApp.instance.assets.open("invasiveadblock.js")
                field  = inputStream.buffered().reader().use { it.readText() }
            }
        }
        return field

    }

    /**
     * Builds the script once and returns the cached text on later calls, whatever list is passed
     * then. Each entry's domain is parsed as a JSON string array and the domains are joined with
     * bars; for ["a.com", "b/c"] the pattern /(a.com|b\/c)/i replaces Sort_NeedUrls. An empty
     * result returns "" without caching, so the next call tries again.
     */
    fun composNovelSearchJs(mNovelJsList: List<NovelParserData>): String {
        if(mNovelComposeDomainsJs.isNullOrEmpty()){
            val type = DomainListTypeToken().type
            var domains = ""
            mNovelJsList.forEach {
                // If the shared Gson is null or parsing yields null, the entry adds nothing.
                val domainList: List<String>? = GsonHolder.gson?.fromJson(it.domain, type)
                domainList?.forEach { domain ->
                    domains = domains+domain+"|"
                }
            }
            var js = SettingsManager.getNovelComposeJs()
            // Rejects an accumulated string shorter than two characters, such as an empty one or
            // the single bar left by one empty domain.
            if(domains.length<2){
                return ""
            }
            // Drops the trailing bar left by the join loop.
            domains = domains.substring(0,domains.length-1)
            // Escapes slashes because the domains go inside a JavaScript regex literal delimited
            // by slashes.
            domains = domains.replace("/","\\/")
            // Also fixes the block pattern to a single domain and rewrites calls to the named
            // message handler into calls to sharkbrowser.compos.
            js = js.replace("Sort_NeedUrls","/($domains)/i")
                .replace("Sort_BlockUrls","/(baidu.com)/i")
                .replace("window.webkit.messageHandlers.webcontentcancecorted.postMessage","sharkbrowser.compos")
            mNovelComposeDomainsJs = js
        }
        return mNovelComposeDomainsJs!!
    }

    const val SEND_LOG_JS = "function sendLog(x){ console.log(x); }"
    /**
     * Returns the href of the first link whose text equals the fixed label, searching only when
     * the page has more than one link; otherwise the result is undefined.
     */
    const val CATEGORY_URL_JS = "function getCategoryUrl(){ var aELes = document.getElementsByTagName('a'); if (aELes.length > 1) { for (i = 0; i < aELes.length; i++) { var aTag = aELes[i]; if (aTag.text == '目录') { return aTag.href; } } } } getCategoryUrl();"
    /**
     * Starts from the body's visible text and, for each non-empty link text, removes its first
     * occurrence followed by a newline and then its first bare occurrence, returning the remainder
     * in an object under text.
     */
    const val WEBPAGE_TEXT_JS = "function getWebPageContent(){ var webPageContent = document.getElementsByTagName(\"body\")[0].innerText; var aTags = document.getElementsByTagName('a'); for(var index = 0; index < aTags.length; index++){ var aTag = aTags[index]; var aText = aTag.text; if(aText != \"\"){ webPageContent = webPageContent.replace(aText+\"\\n\",\"\").replace(aText,\"\"); } } return {'text':webPageContent}; } getWebPageContent();"


    /**
     * Clicks the second item_li element before removing the first, because the removal shifts the
     * indices of the live collection.
     */
    const val SEARCH_SITE_JS = "document.getElementsByClassName(\"item_li\")[1].click(); document.getElementsByClassName(\"item_li\")[0].remove()"
    var mGetEebIcon: String? = null
        get() {
            if (field == null) {
                val inputStream = SharkApp.instance.assets.open("getwebicon.js")
                field  = inputStream.buffered().reader().use { it.readText() }
            }
            return field
        }

    /**
     * Walks the live div collection backwards so that removing an element does not skip the next
     * one. Divs whose class contains openapp are removed, and those containing open-app-btn get a
     * capture-phase click listener that stops other handlers.
     */
    const val OPEN_APP_JS = "var aTags = document.getElementsByTagName(\"div\");\n" +
            "\n" +
            "for (var index = aTags.length - 1; index >= 0; index--) {\n" +
            "    var aTag = aTags[index];\n" +
            "    if(aTag.className.indexOf(\"openapp\") != -1){\n" +
            "      aTag.remove()\n" +
            "    }\n" +
            "    if(aTag.className.indexOf(\"open-app-btn\") != -1){\n" +
            "      aTag.addEventListener(\"click\",event => event.stopImmediatePropagation(),true)\n" +
            "    }\n" +
            "}"
    //特定视频源的iframe方案的JS
    const val VIDEO_IFRAME_JS = "!function(){ var iframe = document.createElement('iframe');\n" +
            "iframe.src= \"iframeSrc\"+\"zjzyIframe\";\n" +
            "iframe.className = \"zjzyIframe\"\n" +
            "document.body.appendChild(iframe);}()"

    /**
     * Inlined at compile time into the rule below, so as written the style hides only elements
     * matching this word as a selector.
     */
    const val ELEHIDE_SELECTOR = "ELEHIDE"
    /**
     * Appends a style element to the first head element, so it needs a head to exist, since
     * item(0) is otherwise null.
     */
    const val ELEHIDE_STYLE_JS = "!function() {var parent = document.getElementsByTagName('head').item(0);\n" +
            "var style = document.createElement('style');\n" +
            "style.type = 'text/css';\n" +
            "style.innerHTML = \"$ELEHIDE_SELECTOR {display: none !important;}\";\n" +
            "parent.appendChild(style);\n" +
            "}()"

    //js拓展列表,初始加载从本地取
    var mJsExtendList:MutableList<JsExtend>?=null
    /**
     * Only this object replaces the list; outside code can mutate the returned list but cannot
     * swap it.
     */
    private set
    get() {
        // Loaded from stored JSON on first access; a null parse leaves the field null, so loading
        // is retried on the next access.
        if(field == null){
            val gson = SettingsManager.getString("key_js_extend_code_json")
            val listType = JsExtendListTypeToken().type
            field = GsonHolder.gson?.fromJson(gson,listType)
        }
        return field
    }

    /**
     * Adds or replaces an entry when add is true and removes it otherwise. It then serializes the
     * whole list and stores it both through persistJsExtendCode and under the settings key.
     */
    fun updateJsExtendList(add:Boolean,jsExtend:JsExtend){
        // Reading the property here first triggers the lazy load, so an empty list is created only
        // when nothing stored could be parsed.
        if(mJsExtendList == null){
            mJsExtendList = mutableListOf()
        }
        if(add){
            // An existing entry matches on either id or name, so a new entry with a known name
            // replaces the old one even when the ids differ.
            val jsExtend2 = mJsExtendList?.find {
                it.id == jsExtend.id || it.name == jsExtend.name
            }
            if(jsExtend2 == null){
                mJsExtendList?.add(jsExtend)
            }else{
                val index = mJsExtendList!!.indexOf(jsExtend2)
                mJsExtendList!!.set(index,jsExtend)
                // Keeps the old entry's enable flag, writing it into the passed object itself, so
                // re-adding an entry does not change whether it is switched on.
                mJsExtendList!!.get(index).enable = jsExtend2.enable
            }
        } else {
            // Removal relies on JsExtend equality, not on the id-or-name match used when adding.
            mJsExtendList?.remove(jsExtend)
        }
        if(mJsExtendList != null){
            // If the shared Gson is null nothing is stored, and the in-memory change stays
            // unsaved.
            val gson = GsonHolder.gson?.toJson(mJsExtendList)
            gson?.let {
                persistJsExtendCode(it)
                SettingsManager.put("key_js_extend_code_json",it)
            }
        }

    }
}
