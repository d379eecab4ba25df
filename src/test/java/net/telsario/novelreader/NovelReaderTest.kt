/*
 * Fetches a chapter page from a local HTTP server, parses it with JsoupParseEngine, then pages it
 * in a PageView and drives page turns with synthetic touch events under Robolectric. serveChapter
 * runs before each test and binds a fresh port, which base records; stop frees that port
 * afterwards. parseServedChapter blocks until the engine's asynchronous callback delivers the
 * chapter. readerOn lays the view out at 1080x1920, starts reading and installs a listener that
 * allows every turn. touch sends one event, with the finger low on the screen by default;
 * finishAnimation advances the paused main looper by a second and lets the view compute its last
 * scroll step.
 */
package net.telsario.novelreader

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.sun.net.httpserver.HttpServer
import com.zendarel.sharkbrowser.data.NovelParse
import com.zendarel.sharkbrowser.module.novelreader.JsoupParseEngine
import net.telsario.novelreader.factory.ChapterData
import net.telsario.novelreader.widget.PageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NovelReaderTest {

    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun serveChapter() {
        // Two hundred long paragraphs give the chapter at least three pages on the test screen.
        // The last two paragraphs are chosen so that the text of one lies wholly inside the text
        // of the other.
        val paragraphs = (1..200).joinToString("") { "<p>第${it}段，他走过长长的街道，看见远处的灯火一盏一盏亮起来，心里想着明天的事情。</p>" } +
                "<p>他笑了。</p><p>然后他笑了。</p>"
        val page = "<html><head><title>第二章 远行</title></head><body>" +
                "<div id='content'>$paragraphs</div>" +
                "<a href='1.html'>上一章</a><a href='/book/'>目录</a><a href='3.html'>下一章</a></body></html>"
        // Port 0 lets the system pick a free port, which is read back after start to build base.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/book/2.html") { ex ->
            val bytes = page.toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            // The length must be the UTF-8 byte count, not the character count. Kotlin's
            // toByteArray encodes in UTF-8, where each Chinese character here takes three bytes.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            // Closing the body ends the exchange, so the client's read completes.
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0)
    }

    private fun parseServedChapter(): ChapterData {
        // parseHtml answers through a callback, so the latch holds the test until the chapter
        // arrives. If ten seconds pass without it, assertTrue fails the test instead of letting it
        // hang.
        val latch = CountDownLatch(1)
        var chapter: ChapterData? = null
        val engine = JsoupParseEngine(NovelParse(content = NovelParse.Node("id", "content"), nextChapter = NovelParse.Node(), previousChapter = NovelParse.Node(), regular = "\\d+", bookId = ""))
        engine.parseHtml("$base/book/2.html") { chapter = it; latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        engine.stop()
        // The value is non-null here, because the latch opens only after the callback has stored
        // the chapter.
        return chapter!!
    }

    /**
     * The view is 1080 pixels wide, so x = 1000 lands near the right edge. The default y = 1500 is
     * well below the middle of the 1920-pixel height. Each event carries the current uptime and a
     * down time of 0.
     */
    private fun touch(view: PageView, action: Int, x: Float, y: Float = 1500f) {
        view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    /**
     * Robolectric's main looper does not advance by itself, so its clock is moved on by one second
     * to let the turn animation run out. computeScroll then applies the final step, after which
     * the tests expect isAnimIng to be false.
     */
    private fun finishAnimation(view: PageView) {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        view.computeScroll()
    }

    @Test
    fun servedChapterIsPagedAndTurnedForwardWhileAReversedDragIsCancelled() {
        val chapter = parseServedChapter()
        assertEquals("$base/book/3.html", chapter.nextLink)
        assertEquals("$base/book/1.html", chapter.preLink)
        assertTrue(chapter.content.contains("第200段"))
        // Each paragraph is indented once, also one that holds another paragraph's text.
        assertTrue(chapter.content.lines().containsAll(listOf("\t\t\t\t他笑了。", "\t\t\t\t然后他笑了。")))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PageView(activity, null)
        val loader = view.pageLoader
        view.layout(0, 0, 1080, 1920)
        loader.startRead(chapter)
        assertTrue(chapter.pages.size >= 3)
        assertEquals(0, loader.getCurrentPageIndex())
        view.setTouchListener(object : PageView.TouchListener {
            override fun center() {}
            override fun prePage() = true
            override fun nextPage() = true
            override fun cancel() {}
            override fun startPullDown(dy: Float) {}
            override fun stopPullDown(cancel: Boolean) {}
            override fun onTouch() = true
        })

        // A tap on the right edge turns forward and the turn plays to its end.
        touch(view, MotionEvent.ACTION_DOWN, 1000f)
        touch(view, MotionEvent.ACTION_UP, 1000f)
        // The index has already changed at ACTION_UP, while the turn animation is still running.
        assertEquals(1, loader.getCurrentPageIndex())
        assertTrue(view.isAnimIng)
        finishAnimation(view)
        assertFalse(view.isAnimIng)
        assertEquals(1, loader.getCurrentPageIndex())

        // Dragging left then back right before letting go cancels the turn.
        touch(view, MotionEvent.ACTION_DOWN, 1000f)
        touch(view, MotionEvent.ACTION_MOVE, 600f)
        // A 400-pixel drag to the left moves the index to the next page during the move, before
        // the finger lifts.
        assertEquals(2, loader.getCurrentPageIndex())
        // Moving back 100 pixels to the right reverses the drag, so on release the turn is undone
        // and the index returns to 1.
        touch(view, MotionEvent.ACTION_MOVE, 700f)
        touch(view, MotionEvent.ACTION_UP, 700f)
        finishAnimation(view)
        assertEquals(1, loader.getCurrentPageIndex())
        assertNotNull(loader.getCurrentPage())
    }

    /**
     * This is the same setup as the first test: the view is laid out before startRead, and the
     * listener returns true from prePage, nextPage and onTouch.
     */
    private fun readerOn(chapter: ChapterData): PageView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PageView(activity, null)
        val loader = view.pageLoader
        view.layout(0, 0, 1080, 1920)
        loader.startRead(chapter)
        view.setTouchListener(object : PageView.TouchListener {
            override fun center() {}
            override fun prePage() = true
            override fun nextPage() = true
            override fun cancel() {}
            override fun startPullDown(dy: Float) {}
            override fun stopPullDown(cancel: Boolean) {}
            override fun onTouch() = true
        })
        return view
    }

    @Test
    fun turningPastAChapterWithNoTextOpensTheChapterAfterIt() {
        val chapter = parseServedChapter()
        val view = readerOn(chapter)
        val loader = view.pageLoader
        // Chapter 3 has empty content and chapter 4 has one line of text. Both are queued after
        // the served chapter, and the view then jumps to the served chapter's last page, so the
        // next tap leaves that chapter.
        loader.insertChapter(ChapterData("", "$base/book/3.html", null, null, "第三章", ""))
        loader.insertChapter(ChapterData("", "$base/book/4.html", null, null, "第四章", "他回来了。"))
        loader.skipToPage(chapter.pages.size - 1)

        // A tap on the right edge of the second chapter's last page.
        touch(view, MotionEvent.ACTION_DOWN, 1000f)
        touch(view, MotionEvent.ACTION_UP, 1000f)
        finishAnimation(view)
        // The tap passes over the empty chapter 3 and lands on the first page of chapter 4.
        assertEquals("$base/book/4.html", loader.getCurrentChapter()!!.url)
        assertEquals(0, loader.getCurrentPageIndex())
    }

    @Test
    fun aPullDownDraggedBackUpStillLetsTheNextSwipeTurnThePage() {
        val view = readerOn(parseServedChapter())
        val loader = view.pageLoader

        // Pulled down, then back above where it started, and let go.
        touch(view, MotionEvent.ACTION_DOWN, 500f, 1000f)
        // The finger goes 300 pixels down from y = 1000, then ends 100 pixels above its start, at
        // y = 900, before lifting.
        touch(view, MotionEvent.ACTION_MOVE, 500f, 1300f)
        touch(view, MotionEvent.ACTION_MOVE, 500f, 900f)
        touch(view, MotionEvent.ACTION_UP, 500f, 900f)
        finishAnimation(view)

        // The next swipe turns the page as the finger moves.
        touch(view, MotionEvent.ACTION_DOWN, 1000f)
        // This swipe runs at the default y = 1500 and moves 400 pixels left. The index must change
        // during the move, just as in an ordinary drag.
        touch(view, MotionEvent.ACTION_MOVE, 600f)
        assertEquals(1, loader.getCurrentPageIndex())
        touch(view, MotionEvent.ACTION_UP, 600f)
        finishAnimation(view)
        assertEquals(1, loader.getCurrentPageIndex())
    }
}
