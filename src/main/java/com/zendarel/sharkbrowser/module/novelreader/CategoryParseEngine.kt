/*
 * parse and loadNextPage queue their work on one background thread, so pages are fetched one after
 * another and every listener call comes from that thread. The first parse sets bookName,
 * nextPageUrl and multPage, and sends book details to a callback if one was set beforehand. Each
 * loadNextPage uses up nextPageUrl and sets it again from the page it fetches, so it only goes on
 * after a successful first parse. release stops the thread.
 */
package com.zendarel.sharkbrowser.module.novelreader

import com.zendarel.sharkbrowser.data.NovelParse
import online.bugfly.novelwebparser.data.CatelogData
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Reads a novel's catalogue page with Jsoup. The chapter list is the element holding the most
 * links (or the element a rule names); a "下一页" link marks a catalogue spread over pages, which
 * [loadNextPage] reads one at a time.
 */
class CategoryParseEngine(private val novelParse: NovelParse?, private val listener: CategoryParseListener) : CategoryParse {

    constructor(listener: CategoryParseListener) : this(null, listener)

    private val pool: ExecutorService = Executors.newSingleThreadExecutor()
    private var bookName = ""
    private var nextPageUrl: String? = null
    private var multPage = false
    private var callBack: CategoryParseCallBack? = null

    override fun getName() = bookName

    fun isMultPage() = multPage

    fun setParseCallBack(callBack: CategoryParseCallBack) {
        this.callBack = callBack
    }

    fun parse(url: String) {
        // more is false, so the page is treated as the first catalogue page and must pass the
        // chapter-count check.
        pool.submit { parsePage(url, false) }
    }

    /** The constructor's rule (content node: the chapter list, title node: the book name) is used by both parse calls. */
    fun parseByRule(url: String) {
        parse(url)
    }

    fun loadNextPage() {
        // With no next page known, an empty list is reported on the pool thread; the listener
        // reads this as the end.
        val url = nextPageUrl ?: run {
            pool.submit { listener.addCategoryList(mutableListOf()) }
            return
        }
        // Cleared before the fetch. A second call made while this one runs is queued behind it and
        // reports an empty list instead of fetching the same page again.
        nextPageUrl = null
        pool.submit { parsePage(url, true) }
    }

    fun release() {
        // Interrupts a running fetch and drops queued tasks.
        pool.shutdownNow()
    }

    private fun parsePage(url: String, more: Boolean) {
        // Any connection or parse failure gives a null document instead of an exception.
        val doc = try {
            Jsoup.connect(url).userAgent(USER_AGENT).get()
        } catch (e: Exception) {
            null
        }
        // A released engine reports nothing.
        if (pool.isShutdown) return
        val chapters = doc?.let { chapterLinks(it) } ?: mutableListOf()
        // Following pages skip the size check: their chapters, possibly none, are passed on. The
        // next link is read from this page and is null when the page has none or failed to load.
        if (more) {
            nextPageUrl = doc?.let { nextPage(it) }
            listener.addCategoryList(chapters)
            return
        }
        // With fewer than MIN_CHAPTERS links, for example 2, the page is reported unsupported and
        // no state is changed.
        if (doc == null || chapters.size < MIN_CHAPTERS) {
            listener.unSupport()
            return
        }
        bookName = bookName(doc)
        nextPageUrl = nextPage(doc)
        multPage = nextPageUrl != null
        callBack?.let { cb ->
            meta(doc, "og:description")?.let { cb.getNovelAbstract(it) }
            meta(doc, "og:image")?.let { cb.getNovelCover(it) }
            meta(doc, "og:novel:category")?.let { cb.getNovelType(it) }
        }
        listener.parseSuccess(chapters, multPage)
    }

    /**
     * A rule applies only when both its attribute name and value are non-empty; the first element
     * carrying that attribute value is used.
     */
    private fun ruleElement(doc: Document, node: NovelParse.Node?): Element? =
        node?.takeIf { it.name.isNotEmpty() && it.value.isNotEmpty() }?.let { doc.getElementsByAttributeValue(it.name, it.value).first() }

    private fun chapterLinks(doc: Document): MutableList<CatelogData> {
        // Without a usable rule, each link is grouped under its nearest ancestor whose tag is in
        // LIST_TAGS, and the largest group wins; links with no such ancestor are dropped. For
        // example, a ul with 40 links beats a div with 5 menu links. A div around that ul does not
        // count those 40 links, since only the nearest ancestor is used. On a tie the first group
        // found wins.
        val list = ruleElement(doc, novelParse?.content)
            ?: doc.select("a[href]").groupBy { a -> a.parents().firstOrNull { it.tagName() in LIST_TAGS } }
                .filterKeys { it != null }.maxByOrNull { it.value.size }?.key
            ?: return mutableListOf()
        // Every link inside the chosen element is taken, nested ones included. Links with blank
        // text are skipped, and each href is resolved to an absolute URL.
        return list.select("a[href]")
            .filter { it.text().isNotBlank() }
            .map { CatelogData(it.text().trim(), it.absUrl("href")) }
            .toMutableList()
    }

    /**
     * Tries the rule's title element first, then the og:novel:book_name meta, then the first h1,
     * then the document title.
     */
    private fun bookName(doc: Document): String =
        ruleElement(doc, novelParse?.title)?.text()
            ?: meta(doc, "og:novel:book_name")
            ?: doc.selectFirst("h1")?.text()
            ?: doc.title()

    /**
     * The last link whose text contains 下一页 is used; if its href cannot be resolved, absUrl is
     * empty and counts as no next page.
     */
    private fun nextPage(doc: Document): String? =
        doc.select("a[href]").lastOrNull { it.text().contains("下一页") }?.absUrl("href")?.takeIf { it.isNotEmpty() }

    /**
     * Matches on the property attribute only; empty content counts as absent.
     */
    private fun meta(doc: Document, property: String): String? =
        doc.selectFirst("meta[property=$property]")?.attr("content")?.takeIf { it.isNotEmpty() }

    companion object {
        private const val MIN_CHAPTERS = 3
        private val LIST_TAGS = setOf("ul", "ol", "dl", "div", "table", "section")
        private const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.97 Mobile Safari/537.36"
    }
}
