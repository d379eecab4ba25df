/*
 * The fragment drives a JsoupParseEngine through its inner WebChapterProvider. loadFirstChapter
 * fetches one chapter and puts it on NovelPageView, then starts the catalog parse, the bookmark
 * load and the history save. Reaching the bottom of the list starts RequestNextAsync, and the
 * loading flag allows only one such request at a time. Each idle scroll stop calls refreshPage to
 * store the reading position. Catalog and bookmarks are child fragments inside readerPanelBox,
 * while auto-read is a Runnable that keeps reposting itself on a main-thread handler.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.NovelParse
import com.zendarel.sharkbrowser.data.NovelParserData
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.dialog.AutoReadSettingListener
import com.zendarel.sharkbrowser.dialog.NovelAutoReadSettingDialog
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.nove.NovelCategoryFragment
import kotlinx.android.synthetic.main.fragment_novel_reader.*
import net.telsario.novelreader.factory.ChapterData
import net.telsario.novelreader.prefs.ReaderPrefs
import online.bugfly.novelwebparser.data.CatelogData
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Reader mode over a web novel page: the page's chapter and the ones after it are fetched and
 * shown one under another, with catalog, chapter bookmarks, settings, night mode and auto-read.
 * The chapters are read from the pages themselves (JsoupParseEngine), for either rule type.
 */
class NovelReaderFragment : Fragment() {

    /**
     * Implemented by the host. The back button calls onDismiss, and toggling night mode calls
     * onNightModeChange afterwards.
     */
    interface ReaderCallback {
        fun onDismiss(novelReaderFragment: NovelReaderFragment, disMissWithProgress: Boolean)
        fun onSwitchWindow(current: Boolean)
        fun onNightModeChange()
        fun onFloatWindowClose(reopenFolotWindow: Boolean)
    }

    companion object {
        /** Milliseconds between two auto-read steps; each step scrolls speed + 1 pixels. */
        private const val AUTO_READ_STEP_MS = 30L

        /**
         * The fields are set before the fragment is attached, so onViewCreated can read them. A
         * non-null bookmark's chapter URL is opened in place of url.
         */
        fun newInstance(
            byBookmark: Boolean,
            bookmark: NovelBookMarkBean?,
            url: String,
            parserData: NovelParserData?,
            parserType: ParseType,
            callback: ReaderCallback
        ) = NovelReaderFragment().apply {
            this.byBookmark = byBookmark
            this.bookmark = bookmark
            this.sourceUrl = url
            this.callback = callback
        }
    }

    private var byBookmark = false
    private var bookmark: NovelBookMarkBean? = null
    private var sourceUrl = ""
    private var callback: ReaderCallback? = null

    /**
     * Read in onScrolled so that only one next-chapter request starts. It is set before a load,
     * and cleared when a chapter is shown or a load fails.
     */
    @Volatile
    private var loading = false
    /** True once the reader left the chapters of the page it was opened on (catalog or bookmark jump). */
    private var resetPage = false
    private var catalogUrl = ""
    private var bookName = ""
    private var autoReading = false
    /**
     * Read once when the fragment is created; the auto-read dialog changes it in memory only.
     */
    private var autoReadSpeed = NovelHelp.getAutoModeSpeed()
    /**
     * The stored index picks a PageMode constant; an index outside the enum throws when the
     * fragment is created.
     */
    private var pageMode = PageMode.values()[SettingsManager.getValue("key_page_mode_index", 0)]
    private val handler = Handler(Looper.getMainLooper())
    private val engine = JsoupParseEngine(NovelParse(nextChapter = NovelParse.Node(), previousChapter = NovelParse.Node(), bookId = ""))
    private val chapterProvider = WebChapterProvider()
    private val categoryFragment = NovelCategoryFragment.newInstance()
    private val bookmarkFragment = NovelBookmarkFragment.newInstance()

    /**
     * Reposts itself after every step, so it runs until removeCallbacks takes it off the handler
     * in onPageTap, onReshow or onPause. At speed 3 it moves 4 pixels every 30 ms, about 133
     * pixels a second.
     */
    private val autoScroll = object : Runnable {
        override fun run() {
            mPageView?.scrollBy(0, autoReadSpeed + 1)
            handler.postDelayed(this, AUTO_READ_STEP_MS)
        }
    }

    /** Chapters by URL; the next one is taken from the engine's read-ahead. */
    inner class WebChapterProvider : ChapterProvider() {
        /**
         * Keyed by chapter URL. Chapters are stored from engine callbacks whose results the caller
         * posts back with runOnUiThread, while the UI thread reads the map.
         */
        private val chapters = ConcurrentHashMap<String, ChapterData>()

        /**
         * Looks up the chapter that keep stored under this key and fetches its nextLink; returns
         * null when no such chapter is stored or it has no nextLink.
         */
        override fun getChapter(curChapTitle: String): ChapterData? {
            val nextLink = chapters[curChapTitle]?.nextLink ?: return null
            return engine.getNextChapterData(nextLink)?.also { keep(it) }
        }

        /**
         * A null key does nothing, and onLoaded is never called. On failure onLoaded is skipped:
         * loading is cleared on the UI thread, and the spinner is hidden only while the view
         * exists.
         */
        override fun loadChapterAsync(curChapTitle: String?, onLoaded: (ChapterData) -> Unit) {
            engine.parseHtml(curChapTitle ?: return) { chapter ->
                if (chapter != null) onLoaded(keep(chapter))
                else context?.runOnUiThread {
                    if (view != null) readerLoading?.visibility = View.GONE
                    setLoading(false)
                }
            }
        }

        override fun getCurrentChapterKey(): String? = mPageView?.getCurrentChapter()?.url

        override fun getChapterByKey(key: String): ChapterData? = chapters[key]

        /**
         * Forgets every stored chapter, so getChapter returns null until a new chapter is kept.
         */
        override fun refreshChapters() = chapters.clear()

        override fun finish() = engine.destory()

        private fun keep(chapter: ChapterData): ChapterData {
            // Each chapter takes the reader's current book name, which a catalog title may have
            // replaced.
            chapter.bookName = bookName
            chapters[chapter.url] = chapter
            return chapter
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_novel_reader, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Starts from the bookmark's name, or empty without one; the catalog's onTitleChanged
        // replaces it later.
        bookName = bookmark?.bookName ?: ""
        // The panels are added hidden at once, so the catalog is read while the chapter loads.
        childFragmentManager.beginTransaction()
            .add(R.id.readerPanelBox, categoryFragment).hide(categoryFragment)
            .add(R.id.readerPanelBox, bookmarkFragment).hide(bookmarkFragment)
            .commit()
        initBars()
        initPage()
        applyNightMode()
        categoryFragment.setCategoryListener(object : NovelCategoryFragment.CategoryListener {
            override fun onTitleChanged(title: String) {
                bookName = title
                readerTitle?.text = title
            }

            override fun onChapterSelected(data: CatelogData) {
                hidePanels()
                openChapter(data.chapterUrl)
            }
        })
        bookmarkFragment.setNovelBookmarkListener(object : NovelBookmarkFragment.NovelBookmarkListener {
            override fun onBookmarkSelected(bookmark: NovelBookMarkBean) {
                hidePanels()
                openChapter(bookmark.chapterUrl)
            }

            override fun onBookmarkChanged() {
                // The chapter is read here on the UI thread; only the sync runs in the background.
                val chapter = mPageView.getCurrentChapter()
                doAsync { BookmarkSync().syncBookmark(true, chapter, bookName) }
            }
        })
        // A bookmark's chapter URL wins; when the bookmark or its URL is null, the page URL is
        // used.
        loadFirstChapter(bookmark?.chapterUrl ?: sourceUrl)
    }

    private fun initBars() {
        // resetPage is passed negated, so the dismiss carries progress only if the reader never
        // jumped away from the page it was opened on.
        readerBack.setOnClickListener { callback?.onDismiss(this, !resetPage) }
        readerCatalog.setOnClickListener { showPanel(categoryFragment) }
        readerBookmarks.setOnClickListener { showPanel(bookmarkFragment) }
        readerAddBookmark.setOnClickListener {
            // With no chapter on screen, no bookmark is added or synced.
            val chapter = mPageView.getCurrentChapter() ?: return@setOnClickListener
            bookmarkFragment.addNewBookmark(novelBookmark())
            doAsync { BookmarkSync().syncBookmark(false, chapter, bookName) }
        }
        readerNight.setOnClickListener {
            // The stored flag is flipped first because applyNightMode reads it back.
            ReaderPrefs.setNightMode(requireContext(), !ReaderPrefs.isNightMode(requireContext()))
            applyNightMode()
            callback?.onNightModeChange()
        }
        readerAutoRead.setOnClickListener {
            // Hiding the bars also hides the panel box before scrolling starts.
            showBars(false)
            autoReading = true
            handler.post(autoScroll)
        }
        readerSetting.setOnClickListener {
            // The settings panel removes itself through the activity, so it is added there.
            showPanel(null)
            // The listener changes pageMode in memory only; the touch and tap handlers read the
            // new mode from then on.
            requireActivity().supportFragmentManager.beginTransaction().add(R.id.readerPanelBox, NovelSettingFragment.newInstance(pageMode, object : PageModeListener {
                override fun onPageModeSelected(selectedMode: PageMode) {
                    pageMode = selectedMode
                }

                override fun onReset() = hidePanels()
            })).commit()
        }
    }

    private fun initPage() {
        val gestureDetector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                onPageTap(e.y)
                return true
            }
        })
        // The detector sees every event before the list decides whether to scroll.
        mPageView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            // In page mode the finger turns pages by taps only.
            pageMode == PageMode.HORIZONTAL
        }
        mPageView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false at the end of the list. onScrolled can fire many
                // times there, and the loading flag keeps this to one request.
                if (!recyclerView.canScrollVertically(1) && !loading) {
                    setLoading(true)
                    this@NovelReaderFragment.doAsync(task = RequestNextAsync(this@NovelReaderFragment))
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The position is stored only when scrolling stops, not on every pixel moved.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) refreshPage()
            }
        })
    }

    /** A tap during auto-read pauses it for the speed dialog; otherwise the middle toggles the bars and, in page mode, the top and bottom thirds turn a page. */
    private fun onPageTap(y: Float) {
        // Scrolling stops while the dialog shows. Once the dialog's onStart has cleared
        // autoReading, onStop does not resume; if onStart never fires, onStop resumes. onVolume
        // changes the speed at once, because each step reads autoReadSpeed.
        if (autoReading) {
            handler.removeCallbacks(autoScroll)
            NovelAutoReadSettingDialog(requireActivity(), object : AutoReadSettingListener {
                override fun onStart() {
                    autoReading = false
                }

                override fun onStop() {
                    if (autoReading) handler.post(autoScroll)
                }

                override fun onVolume(volume: Int) {
                    autoReadSpeed = volume
                }
            }).show()
            return
        }
        // Page mode splits the view into thirds. With a height of 900, a tap above 300 scrolls
        // back one screen, a tap below 600 scrolls forward one, and a tap in between toggles the
        // bars, as every tap does in scroll mode.
        val height = mPageView.height
        when {
            pageMode == PageMode.HORIZONTAL && y < height / 3f -> mPageView.scrollBy(0, -height)
            pageMode == PageMode.HORIZONTAL && y > height * 2 / 3f -> mPageView.scrollBy(0, height)
            else -> showBars(readerBottomBar.visibility != View.VISIBLE)
        }
    }

    private fun showBars(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        readerTopBar.visibility = visibility
        readerBottomBar.visibility = visibility
        if (!show) hidePanels()
    }

    /** Shows the catalog or the bookmarks, or with null only the empty panel box. */
    private fun showPanel(panel: Fragment?) {
        val transaction = childFragmentManager.beginTransaction()
        // The identity check shows only the panel passed in; the others are hidden in the same
        // transaction.
        listOf(categoryFragment, bookmarkFragment).forEach { if (it === panel) transaction.show(it) else transaction.hide(it) }
        transaction.commit()
        // The box becomes visible even with no child shown, which leaves room for the settings
        // panel added through the activity.
        readerPanelBox.visibility = View.VISIBLE
    }

    private fun hidePanels() {
        readerPanelBox?.visibility = View.GONE
    }

    private fun applyNightMode() {
        val night = ReaderPrefs.isNightMode(requireContext())
        readerRoot.setBackgroundColor(ContextCompat.getColor(requireContext(), if (night) R.color.reader_bg_night else R.color.reader_bg_1))
        mPageView.setTextColor(ContextCompat.getColor(requireContext(), if (night) R.color.reader_font_night else R.color.reader_font_day))
        // Both lists are notified so they rebind; the catalog is given an empty current-chapter
        // name here.
        categoryFragment.notifyDataSetChanged("")
        bookmarkFragment.notifyDataSetChanged()
    }

    private fun loadFirstChapter(url: String) {
        readerLoading.visibility = View.VISIBLE
        // Raised so the scroll listener cannot request a next chapter while the first one is still
        // loading.
        setLoading(true)
        chapterProvider.loadChapterAsync(url) { chapter ->
            context?.runOnUiThread {
                // The callback can arrive after the view is gone; then nothing is shown, and
                // loading stays set.
                if (view == null) return@runOnUiThread
                readerLoading.visibility = View.GONE
                mPageView.setChapter(chapter)
                setLoading(false)
                refreshPage()
                // A catalog URL given through setCatalogUrl is kept; otherwise the engine's is
                // used.
                catalogUrl = catalogUrl.ifEmpty { engine.getCategoryUrl() }
                categoryFragment.parseCatelogByJoup(catalogUrl)
                bookmarkFragment.loadBookmarData(chapter.bookID)
                this@NovelReaderFragment.doAsync(task = SaveReadingHistoryAsync(chapter, faviconUrl(chapter.url)))
            }
        }
    }

    private fun faviconUrl(url: String) = try {
        URL(url).let { "${it.protocol}://${it.host}/favicon.ico" }
    } catch (e: Exception) {
        ""
    }

    /** Shows the chosen chapter alone; the reader no longer follows the page it was opened on. */
    private fun openChapter(url: String?) {
        url ?: return
        // Stored chapters, engine state and shown chapters are all cleared before the load, so the
        // chosen chapter starts a fresh list.
        resetPage = true
        chapterProvider.refreshChapters()
        engine.restore()
        mPageView.clearChapters()
        loadFirstChapter(url)
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun getChapterProvider(): ChapterProvider? = chapterProvider

    /** Brings the title and catalog mark up to the chapter on screen and stores the reading position. */
    fun refreshPage() {
        // Does nothing before the view exists or while no chapter is visible.
        val chapter = mPageView?.getCurrentChapter() ?: return
        readerTitle.text = chapter.title
        categoryFragment.setCurChapterName(chapter.title)
        categoryFragment.notifyDataSetChanged(chapter.title)
        // Cleared again in onDestroy.
        NovelHelp.setLastChapterUrl(chapter.url)
        doAsync(task = SaveReadingRecordAsync(chapter))
    }

    fun setCatalogUrl(url: String) {
        catalogUrl = url
    }

    fun isResetPage() = resetPage

    fun isByBookmark() = byBookmark

    /** Scrolls back to the chapter the reader was opened on, the one the web page shows. */
    fun returnToSourcePage() {
        // Position 0 is the first chapter loaded; after a catalog or bookmark jump, that is the
        // chosen chapter.
        mPageView?.scrollToPosition(0)
    }

    /** The reading position as a chapter bookmark: book, chapter, and the text it starts with. */
    fun novelBookmark(): NovelBookMarkBean {
        val chapter = mPageView?.getCurrentChapter()
        return NovelBookMarkBean().apply {
            // With no visible chapter, falls back to the opening bookmark's book id and to
            // sourceUrl.
            bookId = chapter?.bookID ?: bookmark?.bookId
            bookName = this@NovelReaderFragment.bookName
            chapterUrl = chapter?.url ?: sourceUrl
            // The first line of the trimmed text, cut to 30 characters; for example, text starting
            // "  Rain fell.\nNext" gives "Rain fell.".
            prefixText = chapter?.content?.trim()?.lineSequence()?.firstOrNull()?.take(30) ?: ""
            page = 0
            updateTime = System.currentTimeMillis()
        }
    }

    fun readingProgress(): Float = mPageView?.readingProgress() ?: 0f

    /** Shown again after it was hidden: the colours may have changed meanwhile, and auto-read goes on. */
    fun onReshow() {
        applyNightMode()
        // Removed first so that an already queued step is not doubled, which would make it scroll
        // twice as often.
        handler.removeCallbacks(autoScroll)
        if (autoReading) handler.post(autoScroll)
    }

    override fun onPause() {
        // autoReading stays set, so onReshow can start scrolling again.
        handler.removeCallbacks(autoScroll)
        super.onPause()
    }

    override fun onDestroy() {
        // A reader closed on purpose is not reopened at the next start.
        NovelHelp.setLastChapterUrl("")
        chapterProvider.finish()
        super.onDestroy()
    }
}
