/*
 * Tests CategoryParseEngine and NovelUpdateTesting against chapter-list pages served by a local
 * HttpServer. CategoryParseEngine reports through a listener on a background thread, so each
 * callback is pushed into a blocking queue with a label and the test polls it with a timeout. The
 * pages cover a two-page catalogue, a short one-page catalogue and a page with no chapter list.
 * The update test checks that a shelf book is reported only when the catalogue's last chapter
 * differs from the book's.
 */
package net.telsario.novelreader

import android.app.Application
import com.sun.net.httpserver.HttpServer
import com.zendarel.sharkbrowser.module.novelreader.CategoryParseEngine
import com.zendarel.sharkbrowser.module.novelreader.CategoryParseListener
import com.zendarel.sharkbrowser.module.novelreader.NovelUpdateTesting
import com.zendarel.sharkbrowser.data.BookShelfData
import online.bugfly.novelwebparser.data.CatelogData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CategoryParseEngineTest {

    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * This is a blocking queue because the engine's callbacks arrive on another thread and are
     * collected with poll timeouts.
     */
    private val results = LinkedBlockingQueue<Pair<String, List<CatelogData>>>()
    private val listener = object : CategoryParseListener {
        override fun unSupport() { results.add("unSupport" to emptyList()) }
        // The label records multPage, so the test can check whether a next page was detected.
        override fun parseSuccess(chapterList: MutableList<CatelogData>, multPage: Boolean) { results.add("success:$multPage" to chapterList) }
        override fun addCategoryList(chapterList: MutableList<CatelogData>) { results.add("more" to chapterList) }
    }

    /**
     * Each path gets a fixed UTF-8 HTML reply, which the Chinese chapter names need.
     */
    private fun serve(path: String, html: String) {
        server.createContext(path) { ex ->
            val bytes = html.toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    /**
     * Each chapter uses a relative href, so chapters(6, 8) gives links 6.html to 8.html, named 第6章
     * to 第8章.
     */
    private fun chapters(from: Int, to: Int) = (from..to).joinToString("") { "<li><a href='$it.html'>第${it}章</a></li>" }

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The first page has a title heading, two nav links that are not chapters, chapters 1–5
        // and a link to index_2.html.
        serve("/book/index.html", "<html><head><title>x</title></head><body><h1>远行记</h1>" +
                "<div class='nav'><a href='/'>首页</a><a href='/top'>排行</a></div>" +
                "<ul>${chapters(1, 5)}</ul><p><a href='index_2.html'>下一页</a></p></body></html>")
        serve("/short/index.html", "<html><body><h1>短篇</h1><ul>${chapters(1, 4)}</ul></body></html>")
        serve("/book/index_2.html", "<html><body><ul>${chapters(6, 8)}</ul></body></html>")
        // This page has links but no chapter list, so the engine must report that it is
        // unsupported.
        serve("/plain.html", "<html><body><p>没有目录</p><a href='/'>首页</a></body></html>")
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() {
        server.stop(0)
    }

    @Test
    fun catalogueIsReadPageByPageAndAPageWithoutChaptersIsUnsupported() {
        val engine = CategoryParseEngine(listener)
        engine.parse("$base/book/index.html")
        // Waits up to 10 s for the first callback.
        val (first, list) = results.poll(10, TimeUnit.SECONDS)!!
        assertEquals("success:true", first)
        assertEquals((1..5).map { "第${it}章" }, list.map { it.chapterName })
        // The relative 3.html is resolved against /book/index.html, giving /book/3.html.
        assertEquals("$base/book/3.html", list[2].chapterUrl)
        // The name comes from the page's h1.
        assertEquals("远行记", engine.getName())

        // Following the next-page link must deliver chapters 6–8 through addCategoryList instead
        // of parseSuccess.
        engine.loadNextPage()
        val (more, next) = results.poll(10, TimeUnit.SECONDS)!!
        assertEquals("more", more)
        assertEquals("$base/book/6.html", next.first().chapterUrl)
        assertEquals(3, next.size)

        CategoryParseEngine(listener).parse("$base/plain.html")
        assertEquals("unSupport", results.poll(10, TimeUnit.SECONDS)!!.first)
        // Nothing beyond the unSupport result was queued.
        assertTrue(results.isEmpty())
        engine.release()
    }

    @Test
    fun shelfBookIsUpdatedOnlyWhenTheCatalogueEndsWithAnotherChapter() {
        val updates = mutableListOf<String>()
        // The book's last chapter is 3.html, but the catalogue ends with 4.html, so exactly one
        // update with 4.html is expected.
        val book = BookShelfData(catalogUrl = "$base/short/index.html", lastChapter = "$base/short/3.html")
        // The assertion follows right after the call, so the callback must have run by the time
        // the call returns.
        NovelUpdateTesting(book) { updates.add(it) }
        assertEquals(listOf("$base/short/4.html"), updates)

        // Once the book's last chapter equals the catalogue's final chapter, no update is
        // reported.
        book.lastChapter = "$base/short/4.html"
        NovelUpdateTesting(book) { updates.add(it) }
        // A book given only the two-page catalogue's URL also triggers no update, so the count
        // stays at one.
        NovelUpdateTesting(BookShelfData(catalogUrl = "$base/book/index.html")) { updates.add(it) }
        assertEquals(1, updates.size)
    }
}
