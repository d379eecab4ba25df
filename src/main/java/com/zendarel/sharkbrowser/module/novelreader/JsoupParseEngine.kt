/*
 * Fetches novel chapter pages with Jsoup and turns each into a ChapterData holding the body text,
 * title, previous/next chapter links and a book id, using the site rules in NovelParse first and
 * falling back to heuristics. parseHtml parses a starting URL, caches it in parsedChapters and
 * starts a chain of background tasks that follow nextLink until about preloadCount chapters past
 * curChapterUrl are cached. getPreChapterData walks preLink backwards into preParsedChapters in
 * the same way. The two maps and curChapterUrl are shared between caller threads and pool threads,
 * so all access to them goes through synchronized on this. stop and destory shut the pool down,
 * and parseHtml recreates it when it is needed again.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.text.Html
import com.zendarel.sharkbrowser.data.NovelParse
import com.calsavik.ext.logTagged
import com.calsavik.ext.logVerbose
import net.telsario.novelreader.factory.ChapterData
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.select.Elements
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Chapter parser backed by a thread pool and two ordered caches, one reading ahead and one reading
 * behind the current chapter.
 */
class JsoupParseEngine(private val novelParse:NovelParse) : ParseEngine() {
    private var isParsing = false
    // 解析缓存数
    private val preloadCount = 5
    // 并发数
    private val parseThreadPoolSize = 10
    // 解析线程池
    private var parsePool: ExecutorService = Executors.newFixedThreadPool(parseThreadPoolSize)
    // 缓存解析章节
    private var parsedChapters: MutableMap<String, ChapterData> = mutableMapOf()
    // 缓存预解析的上一章节
    private var preParsedChapters: MutableMap<String, ChapterData> = mutableMapOf()
    // 当前章节Url
    private var curChapterUrl: String = ""
    // 标志性页（目录页）
    private var categoryUrl: String = ""
    // userAgent
    private val userAgent =
        "Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.97 Mobile Safari/537.36"

    /**
     * The callback receives categoryUrl, not the chapter. It runs on a pool thread after
     * parseBookId has had its chance to set categoryUrl, and gets an empty string if no catalog
     * link was found.
     */
    constructor(
        url:String,
        novelParse: NovelParse,
        callBackParam: (String) -> Unit
    ):this(novelParse){
        parseHtml(url){ callBackParam(categoryUrl)}
    }

    /**
     * 预解析下一章节
     */
    @Synchronized private fun parseNextChapter(url: String?) {
        // The fetch runs outside the lock so network I/O does not block the getters; only the
        // cache update is synchronized.
        logTagged("parseNextChapter->1","url:${url}")
        // After stop or destory the chain ends here without an error.
        if (parsePool.isShutdown) return
        parsePool.submit {
            logTagged("parseNextChapter->2","url:${url}")
            if (!url.isNullOrEmpty()) {
                val chapterData = parseHtmlByJsonp(url, false)
                synchronized(this) {
                // A page whose content matches the newest cached chapter is dropped, so a next
                // link that leads back to the same page cannot loop.
                if (chapterData != null && chapterData.content
                        .isNotEmpty() && chapterData.content != parsedChapters.values.last()
                        .content
                ) {
                    parsedChapters[url] = chapterData
                    // 如果预解析数量不足，则继续解析后面的
                    if (parsedChapters.isEmpty() ||
                        parsedChapters.size - parsedChapters.keys.indexOf(curChapterUrl) < preloadCount
                    ) {
                        preParseNextChapter()
                    }
                }
                }
            }
        }
    }

    /**
     *  预解析下一章节
     */
    @Synchronized private fun preParseNextChapter() {
        // Stops the chain once more than preloadCount entries lie past the current one: with 7
        // entries and the current chapter at index 1, 7 - 1 = 6 > 5. If curChapterUrl is not a
        // key, indexOf gives -1 and the count becomes size + 1.
        logTagged("preParseNextChapter","preParseNextChapter")
        // 如果从来没有加载过url，不缓存
        if (parsedChapters.isEmpty()) return
        // 如果预加载数量已超过preloadCount，则不再缓存
        if (parsedChapters.isNotEmpty() && parsedChapters.size - parsedChapters.keys.indexOf(curChapterUrl) > preloadCount) return
        // Follows the newest chapter's nextLink; a null or empty link ends the chain inside
        // parseNextChapter.
        parseNextChapter(parsedChapters.values.last().nextLink)
    }

    /**
     *  预解析上一章节
     */
    @Synchronized private fun proParsePreChapter() {
        // Seeding happens only once per reset of the caches; parseHtml clears both maps when it
        // jumps to a new chapter.
        if (preParsedChapters.isEmpty() && parsedChapters.isNotEmpty()) {
            val element = parsedChapters.entries.first()
            preParsedChapters[element.key] = element.value
        }
        if (parsePool.isShutdown) return
        parsePool.submit {
            // Reads the earliest chapter's preLink under the lock, then fetches outside it.
            val nextUrl = synchronized(this) { preParsedChapters.values.last().preLink }
            if (!nextUrl.isNullOrEmpty()) {
                val chapterData = parseHtmlByJsonp(nextUrl, true)
                synchronized(this) {
                if (chapterData != null && chapterData.content
                        .isNotEmpty() && chapterData.content != preParsedChapters.values.last()
                        .content
                ) {
                    preParsedChapters[nextUrl] = chapterData
                    // Usually the current chapter is not in this map, so indexOf returns -1 and
                    // the walk continues while size + 1 < 5, which means while fewer than 4
                    // earlier chapters are cached.
                    if (preParsedChapters.isEmpty() ||
                        preParsedChapters.size - preParsedChapters.keys.indexOf(curChapterUrl) < preloadCount
                    ) {
                        proParsePreChapter()
                    }
                }
                }
            }
        }
    }

    override fun restore() {
        // Clearing the current URL lets the next getter call return a chapter even if it asks for
        // the URL it had before.
        curChapterUrl = ""
    }

    /**
     * 根据当前chapter获取上一章节
     */
    @Synchronized override fun getPreChapterData(curUrl:String): ChapterData? {
        // A hit in the forward cache is returned as is, without moving curChapterUrl.
        if(parsedChapters[curUrl] != null){
            return parsedChapters[curUrl]
        }
        // This only queues background work, so a chapter that is not cached yet gives null on this
        // call and can be asked for again later.
        proParsePreChapter()
        val preChapterData = preParsedChapters[curUrl]

        // Asking for the chapter that is already current returns null. Otherwise the result
        // becomes the new current chapter.
        if (curChapterUrl != curUrl && preChapterData != null) {
            curChapterUrl = curUrl
            return preChapterData
        }
        return null
    }

    /**
     * 获取处理后章节的Data
     */
    @Synchronized override fun getNextChapterData(curUrl:String): ChapterData? {
        // Read-ahead is topped up before the lookup; a miss returns null, and the caller gets the
        // chapter on a later call once the task has finished.
        preParseNextChapter()
        val chapterData = parsedChapters[curUrl]
        if (curChapterUrl != curUrl && chapterData != null) {
            curChapterUrl = curUrl
            return chapterData
        }
        return null
    }

    /**
     * 获取处理后章节的Data异步
     */
    override fun parseHtml(url: String, callback: (ChapterData?) -> Unit) {
        isParsing = true
        // The current chapter is set before the fetch, so read-ahead counts are measured from this
        // URL.
        curChapterUrl = url
        if (parsePool.isShutdown) {
            // Creates a new pool when the old one has been shut down, with the same size as
            // parseThreadPoolSize.
            parsePool = Executors.newFixedThreadPool(10)
        }
        parsePool.submit {
            val chapterData = parseHtmlByJsonp(url, false)
            // The callback runs on the pool thread before the result is cached.
            callback(chapterData)
            synchronized(this) {
            if (chapterData != null && chapterData.content.isNotEmpty()) {
                // New content means a jump to a different place in the book, so both caches
                // restart from this URL. Content equal to the newest cached chapter keeps the
                // existing chain.
                if (parsedChapters.isEmpty() || chapterData.content != parsedChapters.values.last()
                        .content
                ) {
                    parsedChapters.clear()
                    preParsedChapters.clear()
                    parsedChapters[url] = chapterData
                }
                preParseNextChapter()
            }
            }
        }
    }

    override fun getCategoryUrl(): String {
        return categoryUrl
    }

    fun isParseing(curUrl:String): Boolean {
        return false
    }

    /**
     * 释放资源
     */
    override fun destory() {
        // shutdownNow interrupts running fetches and drops queued read-ahead tasks.
        if (!parsePool.isShutdown) {
            parsePool.shutdownNow()
        }
    }

    override fun stop() {
        if (!parsePool.isShutdown) {
            parsePool.shutdownNow()
        }
    }

    /**
     * 解析网页
     */
    private fun parseHtmlByJsonp(url: String, isPreChapter: Boolean): ChapterData? {
        try {
            if (url.isEmpty()) return null
            // 如果是目录页
            if (isPreChapter.not() && url == categoryUrl) {
                logTagged("parseNextChapterCount","countText:${url}")
                val chapterData = parseHtmlByJsonp(curChapterUrl, false)
                synchronized(this) {
                parsedChapters.values.last()
                if (chapterData!=null  && chapterData.nextLink?.isNotEmpty() == true && chapterData.nextLink!= parsedChapters.values.last().nextLink){
                    // Removing the key before putting it moves the entry to the end of the ordered
                    // map, so values.last() returns the refreshed chapter and read-ahead follows
                    // its new link.
                    parsedChapters.remove(curChapterUrl)
                    parsedChapters[curChapterUrl] = chapterData
                }
                }
                return null
            }
            //解析网页
            val doc: Document = Jsoup.connect(url).userAgent(userAgent).get() ?: return null
            //获取正文
            val content = parseContent(doc) ?: return null
            logVerbose(this, "content::$content")
            //获取标题
            var title = if (novelParse.title.name.isNotEmpty() && novelParse.title.value.isNotEmpty() && novelParse.title.value != "null") {
                doc.body().getElementsByAttributeValue(novelParse.title.name, novelParse.title.value)?.text()?:""
            } else {
                doc.title()?: ""
            }
            if (title.isNullOrEmpty()){
                title = doc.title() ?: ""
            }
            logVerbose(this, "title::$title")
            //获取下一页地址
            var nextChapter:String?
            if (novelParse.nextChapter != null) {
                // Elements.attr returns the href of the first matched element that has one.
                val nextChapterAttr =
                    if (novelParse.nextChapter!!.name!!.isNotEmpty() && novelParse.nextChapter!!.value!!.isNotEmpty()) {
                        val nextChapterAttr =
                            doc.body().getElementsByAttributeValue(novelParse.nextChapter!!.name, novelParse.nextChapter!!.value)
                                ?.attr("href")
                        nextChapterAttr
                    } else {
                        ""
                    }
                // Fallback: the last <a> whose text reads next chapter or next page, including
                // variants written with the look-alike character ー.
                val nextChapterAttrNull = if (nextChapterAttr.isNullOrEmpty()) {
                    val elementsByTag = doc.body().getElementsByTag("a")
                    val filter = elementsByTag.filter {
                        val text = it.text()
                        text.contains("下一章") || text.contains("下ー章") || text.contains("下一页") || text.contains("下ー页")
                    }
                    filter.lastOrNull()?.attr("href")
                } else {
                    nextChapterAttr
                }
                nextChapter = jointLink(nextChapterAttrNull, url)
            } else {
                // With no nextChapter rule, the first match of novelParse.regular in the URL is
                // read as an integer and increased by one, and every occurrence of that text in
                // the URL is replaced. For example, a pattern that matches 345 in /345.html gives
                // /346.html. A match that is not purely digits makes toInt throw, and the whole
                // parse returns null.
                val p: Pattern = Pattern.compile(novelParse.regular)
                val m: Matcher = p.matcher(url)
                if (m.find()) {
                    val group = m.group()
                    val i = group.toInt().plus(1)
                    nextChapter = url.replace(group, i.toString())
                } else {
                    nextChapter = ""
                }
            }
            logVerbose(this, "nextChapter::$nextChapter")
            //上一页
            var previousChapter: String? = ""
            if (novelParse.previousChapter != null) {
                val previousChapterAttr =
                    if (novelParse.previousChapter!!.name!!.isNotEmpty() && novelParse.previousChapter!!.value!!.isNotEmpty()) {
                        doc.body().getElementsByAttributeValue(novelParse.previousChapter!!.name, novelParse.previousChapter!!.value)
                            ?.attr("href")
                    } else {
                        ""
                    }
                previousChapter = if (previousChapterAttr.isNullOrEmpty()) {
                    val elementsByTag = doc.body().getElementsByTag("a")
                    val filter = elementsByTag.filter {
                        val text = it.text()
                        text.contains("上一章") || text.contains("上ー章") || text.contains("上一页") || text.contains("上ー页")
                    }
                    filter.lastOrNull()?.attr("href")
                } else {
                    previousChapterAttr
                }
                previousChapter = jointLink(previousChapter, url)
            } else {
                // Same URL arithmetic as for the next link, but subtracting one. With no match,
                // previousChapter stays empty.
                val p: Pattern = Pattern.compile(novelParse.regular)
                val m: Matcher = p.matcher(url)
                if (m.find()) {
                    val group = m.group()
                    val i = group.toInt().minus(1)
                    previousChapter = url.replace(group, i.toString())
                }
            }
            logVerbose(this, "previousChapter::$previousChapter")
            //段落首行缩进
            var contentRep = content
            // Lines that contain a space or four non-breaking spaces get three leading tabs, other
            // non-empty lines get four, and empty lines are kept as paragraph breaks.
            val indentedLines = mutableListOf<String>()
            for (s in content.lines()) {
                if (s.isNotEmpty()) {
                    if (s.contains(" ") || s.contains("\u00a0\u00a0\u00a0\u00a0")) {
                        indentedLines.add("\t\t\t$s")
                        continue
                    }
                    indentedLines.add("\t\t\t\t$s")
                } else {
                    indentedLines.add(s)
                }
            }
            contentRep = indentedLines.joinToString("\n")

            var bookId: String
            // A failure here only clears the book id; it does not fail the chapter.
            try {
                bookId = parseBookId(url,doc)
            }catch (e:Exception){
                logVerbose(this, "error-----------------bookId解析出错")
                bookId = ""
            }
            logVerbose(this, "bookId::$bookId")
            return ChapterData(
              bookId,
              url,
              previousChapter,
              nextChapter,
              title,
              contentRep
          )
        }catch (e:Exception){
            // Every error falls through to return null after the finally block.
            val element = e.stackTrace[0]
            e.printStackTrace()
            isParsing = false
        }finally {
            isParsing = false
            logVerbose(this, "finally")
        }
        return null
    }

    /**
     * Tries several sources in order: the rule-selected element's HTML, then the longest
     * qualifying div, then a longer <article>, then a text slice of the whole page. The chosen
     * HTML is converted to plain text at the end.
     */
    private fun parseContent(doc:Document):String?{
        var content: String? = null
        if (novelParse.content.name.isNotEmpty() && novelParse.content.value.isNotEmpty()) {
            val element: Elements? = doc.getElementsByAttributeValue(novelParse.content.name, novelParse.content.value)
            content = element?.html()
        }
        if (content.isNullOrEmpty()) {
            val elementsByTag = doc.body().getElementsByTag("div")
            val filter = elementsByTag.filter {
                // getElementsByTag includes the element itself, so a count of at most two allows
                // at most one nested div.
                it.text().length > 100 && it.getElementsByTag("div").size <= 2
            }
            if (filter.isNotEmpty()) {
                var element = filter[0]
                var len = element.text().length
                // Strictly-longer comparison keeps the earliest div when lengths tie.
                for (i in 1 until filter.size) {
                    val eLen = filter[i].text().length
                    if (len < eLen) {
                        element = filter[i]
                        len = eLen
                    }
                }
                // The longest div is used only when children() has more than five items; otherwise the
                // later fallbacks run.
                if ((element.children()?.size ?: 0) > 5) {
                    content = element.html()
                }
            }
        }

        val elementsByTag1 = doc.body().getElementsByTag("article")
        val filter1 = elementsByTag1.filter {
            it.text().length > 100
        }
        // A long enough article replaces any earlier result, the rule-selected one included, when
        // its html() text is longer.
        if (filter1.isNotEmpty() && (content == null || content.isEmpty() || filter1.first()
                .html().length > content.length)
        ) {
            content = filter1.first().html()
        }

        if (content.isNullOrEmpty()) {
            val html = doc.html()
            val lines = Html.fromHtml(html).toString().lines()
            var first = -1
            for (i in lines.indices) {
                if (lines[i].trim() != lines[i]) {
                    first = i
                    break
                }
            }
            var last = -1
            for (i in lines.indices.reversed()) {
                if (lines[i].trim() != lines[i]) {
                    last = i
                    break
                }
            }
            // With no marked lines, first becomes 0 and last becomes size, so everything except
            // the first line is kept; minOf gives an empty slice when first equals last.
            first = if (first == -1) 0 else first
            last = if (last == -1) lines.size else last
            val lines2 = lines.subList(minOf(first + 1, last), last)
            content = ""
            for (it in lines2) {
                content += "$it\n"
            }
        }
        return  Html.fromHtml(content).toString()
    }

    /**
     * Reads the book id by one of three rule forms (a "#" form with "|" separators, a JSON form,
     * or a plain regex), then records the catalog URL. Missing "|" parts make split()[n] throw,
     * which callers catch.
     */
    private fun parseBookId(url: String,doc:Document):String{
        var newUrl: String
        if (novelParse.bookId!!.isNotEmpty()) {
            // Takes the URL text after the first occurrence of part 1 and up to the next
            // occurrence of part 2. For example, the rule #|/book/|/ applied to a URL ending in
            // /book/88/1.html gives 88.
            if (novelParse.bookId!!.startsWith("#")) {
                val endS = novelParse.bookId!!.split("|")[1]
                val newBookId = novelParse.bookId!!.split("|")[2]
                val start = url.indexOf(endS) + endS.length
                val sub = url.substring(start)
                val end = sub.indexOf(newBookId)
                newUrl = sub.substring(0, end)
            }else if (novelParse.bookId!!.startsWith("{")){
                // The JSON form selects a catalog link by name and value (or the last <a> whose
                // text reads catalog). The part of its href between the two halves of idxChar is
                // appended to baseUrl.
                val jsonObject = JSONObject(novelParse.bookId!!)
                val endS = jsonObject.optString("name")
                val newBookId = jsonObject.optString("value")
                val bookIdUrl = if (endS.isNotEmpty() && newBookId.isNotEmpty()) {
                    doc.getElementsByAttributeValue(endS,newBookId).attr("href")
                } else {
                    val aTags = doc.body().getElementsByTag("a")
                    val last = aTags.filter { it.text().contains("目录") }.lastOrNull()
                    last?.attr("href") ?: ""
                }
                val idxChar = jsonObject.optString("idxChar")
                val start = idxChar.split("|")[0]
                val end = idxChar.split("|")[1]
                val start1 = bookIdUrl.substring(bookIdUrl.indexOf(start) + start.length, bookIdUrl.indexOf(end))
                newUrl = novelParse.baseUrl + "/$start1"
            }else{
                val bookId = novelParse.bookId
                val p: Pattern = Pattern.compile(bookId)
                val m: Matcher = p.matcher(url)
                newUrl = if (m.find()) {
                    m.group()
                } else {
                    ""
                }
            }
        } else {
            newUrl = ""
        }

        // The first link whose text reads catalog, chapter list or book list serves as a fallback
        // id and, when present, always updates categoryUrl.
        val bs = doc.getElementsByTag("a").firstOrNull() { it.text().contains("目录|章节|书目".toRegex()) }
        val catalogUrl = bs?.attr("href")

        if ((novelParse.bookId.isNullOrEmpty() || newUrl.isEmpty()) && !catalogUrl.isNullOrEmpty()) {
            newUrl = jointLink(catalogUrl,url) ?: ""
        }
        if (!catalogUrl.isNullOrEmpty()) {
            categoryUrl = jointLink(catalogUrl,url) ?: ""
        }
        return newUrl
    }

    /**
     * 拼接链接
     */
    private fun jointLink(href:String?,url: String):String?{
        var href = href
        if (href != null && !href.startsWith("http") && !href.startsWith("/")) {
            // A query-only href is appended to the URL cut just after its first "html". For
            // example, ?p=2 on /a/1.html gives /a/1.html?p=2. Other relative hrefs replace the
            // last path segment, so 2.html on /a/1.html gives /a/2.html.
            if ((href.startsWith("?") && url.contains("html"))) {
                href = url.substring(0, url.indexOf("html") + 4) + href
            } else {
                href = url.substring(0, url.lastIndexOf("/") + 1) + href
            }
        }
        if (href != null && href.startsWith("//")) {
            href = "http:$href"
        } else if (href != null && href.startsWith("/")) {
            href = if (novelParse.baseUrl!!.isEmpty()) {
                val host = URL(url).host
                "http://$host$href"
            } else {
                novelParse.baseUrl + href
            }
        }
        return href
    }
}
