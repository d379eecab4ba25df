/*
 * Splits chapter text into pages sized to the screen and draws the current page onto bitmaps
 * supplied by PageView. Chapters sit in an ordered list, and each one's pages are rebuilt by
 * loadPages whenever the text size or spacing changes. The reading position lives only in
 * mCurPage: its chapterUrl is matched back to a chapter index and its position is the page index,
 * on every query. next and prev step across chapter boundaries, skip chapters with no pages and
 * ask the ChapterListener for more chapters at either end; insertChapter then adds them.
 * setDisplaySize must run before pages are built, and onDraw paints the header and footer onto
 * PageView's background bitmap and the text onto the bitmap it is given.
 */
package net.telsario.novelreader.factory

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.text.TextPaint
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.StringReader
import kotlin.math.min
import net.telsario.novelreader.R
import net.telsario.novelreader.util.DisplayUtils
import net.telsario.novelreader.util.halfToFull
import net.telsario.novelreader.util.lastSegment
import net.telsario.novelreader.prefs.ReaderPrefs
import net.telsario.novelreader.widget.PageView

/**
 * Kotlin runs property initializers and the init block in declaration order, so the init block
 * below runs before canvas and the bookmark size fields declared after it are set.
 */
class PageLoader(private var mPageView: PageView) {

    private var mContext: Context = mPageView.context

    // 存储章节信息
    private var mChapterList: MutableList<ChapterData> = mutableListOf()
    /**
     * Replaced as a whole by setBookmarkView; drawContent checks it each time a page is drawn.
     */
    private var mBookmarkList: MutableList<BookmarkData> = mutableListOf()

    /**
     * The getter derives the value from the current chapter and ignores any assigned value.
     * Because getCurrentChapterIndex returns 0 when there is no current page, this is also true
     * before anything is loaded.
     */
    var mIsFirstChapter: Boolean = false
        get() {
            return getCurrentChapterIndex() == 0
        }
    /**
     * With an empty list, size - 1 is -1 while the index is 0, so this reads false.
     */
    var mIsLastChapter: Boolean = false
        get() {
            return getCurrentChapterIndex() == mChapterList.size - 1
        }
    var mNeedPreLoadNextPage: Boolean = false
        get() {
            // True within ten chapters of the end: with 12 chapters, index 2 gives 12 - 2 = 10
            // (true), and index 1 gives 11 (false).
            return !(mChapterList.isEmpty()) && mChapterList.size - getCurrentChapterIndex() <= 10
        }
    var mNeedPreLoadPreviousPage: Boolean = false

    /**
     * The page shown before the last successful next or prev, restored by pageCancel when a page
     * turn is abandoned.
     */
    private var mCancelPage : PageData? = null
    /**
     * The only record of the reading position: the chapter is found by chapterUrl, and the page
     * index is its position.
     */
    private var mCurPage: PageData? = null
    var mIsFirstPage: Boolean = false
        get() {
            return getCurrentChapterIndex() == 0 && getCurrentPageIndex() == 0
        }
    var mIsLastPage: Boolean = false
        get() {
            // Example: 3 chapters, current chapter index 2 with 5 pages, position 4 gives true.
            return getCurrentChapterIndex() == mChapterList.size - 1 && getCurrentPageIndex() == mChapterList[getCurrentChapterIndex()].pages.size - 1
        }
    /**
     * Set by insertChapter to whether the latest chapter was put at the front; nextPage passes it
     * to onRequestNext.
     */
    private var mIsInsertedPreChapter = false

    /**
     * In coverMode, drawContent fills its own background and starts text at the top edge instead
     * of below the header.
     */
    private var mPageMode: Int = PageView.scrollMode

    private var mChapterListener: ChapterListener? = null

    // 书籍绘制画笔
    private val mBgPaint = Paint()
    private val mTextPaint = TextPaint()
    private val mToolPaint = Paint()

    /**
     * Both stay 0 until setDisplaySize; pagination and drawing measure against them.
     */
    private var mDisplayWidth: Int = 0
    private var mDisplayHeight: Int = 0
    // 边距
    private var mMarginHorizontal = DisplayUtils.dp2px(mContext, 15f)
    private var mToolBoxHeight = DisplayUtils.dp2px(mContext, 15f)

    private var mChapterTextColor: Int = ContextCompat.getColor(mContext, R.color.reader_tool_color_day)
    private var mContentTextColor: Int = ContextCompat.getColor(mContext, R.color.reader_font_day)
    private var mToolTextColor: Int = ContextCompat.getColor(mContext, R.color.reader_tool_color_day)

    private var mContentTextSize: Int = ReaderPrefs.getContentSize(mContext)
    private var mMarginVertical = DisplayUtils.dp2px(mContext, 20f)
    /**
     * mContentTextSize / 2 is integer division before the float factor. Example: size 40 with
     * line-spacing pref 2 gives 20 * 1.0 = 20; pref 4 gives 20 * 1.36 = 27.2, stored as 27.
     */
    private var mParagraphSpacing: Int = (mContentTextSize / 2 * (1 + (ReaderPrefs.getLineSpacing(mContext) - 2) *0.18F)).toInt()
    /**
     * Used after a line that ends a paragraph, both when paginating and when drawing.
     */
    private var mVerticalSpacing = mParagraphSpacing * 2

    private var mBackgroundColor: Int = ContextCompat.getColor(mContext, R.color.reader_bg_3)

    /**
     * Replaced in setDisplaySize. The top rect's bottom marks where text starts in scroll mode,
     * and loadPages reserves it twice from the page height.
     */
    private var mTopToolRect = Rect()
    private var mBottomToolRect = Rect()

    private var mNextBitmap: Bitmap? = null

    /**
     * initData must come before initPaint, because setTheme fills the colour fields that initPaint
     * copies into the paints.
     */
    init {
        initData()
        initPaint()
        initPageView()
    }

    /**
     * One Canvas is shared and retargeted with setBitmap, so each draw method must set its bitmap
     * before drawing.
     */
    private val canvas = Canvas()

    // 书签
    private val mBookmarksPaint = Paint()
    /**
     * Bookmark width in px, used to place the bookmark icon's x position.
     */
    private var width: Float = DisplayUtils.dp2px(mContext, 15f).toFloat()
    private var height: Float = DisplayUtils.dp2px(mContext, 41f).toFloat()
    private var triangleHeight: Float = DisplayUtils.dp2px(mContext, 8f).toFloat()

    private fun initPaint() {
        mTextPaint.apply {
            textSize = ReaderPrefs.getContentSize(mContext).toFloat()
            color = mContentTextColor
            isAntiAlias = true
        }
        mBgPaint.color = mBackgroundColor

        mToolPaint.apply {
            textSize = ReaderPrefs.getToolSize(mContext).toFloat()
            color = mToolTextColor
            isAntiAlias = true
            isDither = true
            isSubpixelText = true
            textAlign = Paint.Align.LEFT
        }


    }

    /**
     * 根据下一章节位置，获取下个有效页面位置
     */
    private val nextPage: PageData?
        get() {
            // Besides returning the following page, this getter notifies the listener:
            // onRequestNext when no later page exists, and onChapterChanged when the result lies
            // in another chapter. Each read can therefore fire those callbacks, and null means the
            // position must not change.
            if (mChapterList.isEmpty() || mCurPage == null) {
                return null
            }

            var nextPageIndex = 0
            var nextChapterIndex = getCurrentChapterIndex()

            // In the last chapter only a step within that chapter is possible.
            if (nextChapterIndex == mChapterList.size - 1) {
                if (getCurrentPageIndex() == mChapterList[nextChapterIndex].pages.size - 1) {
                    // 最后一个章节的最后一页，需要加载下一章节
                    mChapterListener?.onRequestNext(mIsInsertedPreChapter)
                    return null
                }
                nextPageIndex = getCurrentPageIndex() + 1
            } else {
                // 判断是否为下个章节
                if (getCurrentPageIndex() == mChapterList[nextChapterIndex].pages.size -1) {
                    // Skips following chapters with no pages. Example: on the last page of chapter
                    // 1, with chapter 2 empty and chapter 3 filled, the loop stops at 3. If every
                    // later chapter is empty, the index reaches size.
                    do {
                        nextChapterIndex += 1
                    } while (nextChapterIndex < mChapterList.size && mChapterList[nextChapterIndex].pages.isEmpty())
                    if (nextChapterIndex == mChapterList.size) {
                        mChapterListener?.onRequestNext(mIsInsertedPreChapter)
                        return null
                    }
                    mChapterListener?.onChapterChanged(mChapterList[nextChapterIndex].title, mChapterList[nextChapterIndex].url)
                    nextPageIndex = 0
                } else {
                    nextPageIndex = getCurrentPageIndex() + 1
                }

            }
            return mChapterList[nextChapterIndex].pages[nextPageIndex]
        }

    /**
     * 根据上一章节位置，获取上个有效页面位置
     */
    private val prevPage: PageData?
        get() {
            // Mirrors nextPage, moving backwards and calling onRequestPrevious at the start.
            if (mChapterList.isEmpty() || mCurPage == null) {
                return null
            }

            var prevPageIndex = 0
            var prevChapterIndex = getCurrentChapterIndex()
            if (getCurrentChapterIndex() == 0) {
                if (getCurrentPageIndex() == 0) {
                    mChapterListener?.onRequestPrevious()
                    return null
                }
                prevPageIndex = getCurrentPageIndex() - 1
            } else {
                // 判断是否为上个章节
                if (getCurrentPageIndex() == 0) {
                    // Empty previous chapters are passed over.
                    do {
                        prevChapterIndex -= 1
                    } while (prevChapterIndex >= 0 && mChapterList[prevChapterIndex].pages.isEmpty())
                    if (prevChapterIndex < 0) {
                        mChapterListener?.onRequestPrevious()
                        return null
                    }
                    mChapterListener?.onChapterChanged(mChapterList[prevChapterIndex].title, mChapterList[prevChapterIndex].url)
                    // Lands on the last page of the earlier chapter, e.g. index 6 for a chapter
                    // with 7 pages.
                    prevPageIndex = mChapterList[prevChapterIndex].pages.size -1
                } else {
                    prevPageIndex = getCurrentPageIndex() - 1
                }
            }

            return mChapterList[prevChapterIndex].pages[prevPageIndex]
        }

    /**
     * 初始化主题相关数据
     */
    private fun initData() {
        // setTheme also writes the night flag back to prefs and asks the view to refresh.
        setTheme(ReaderPrefs.getReaderTheme(mContext), ReaderPrefs.isNightMode(mContext))
    }

    /**
     * 初始化PageView相关数据
     */
    private fun initPageView() {
        mPageView.setPageMode(mPageMode)
        mPageView.setBgColor(mBackgroundColor)
    }

    fun addTextSize() {
        // A step of 4 px; setTextSize ignores values outside its range, so at the limit nothing
        // changes.
        val contentTextSize = mContentTextSize + 4
        setTextSize(contentTextSize)
    }

    fun reduceTextSize() {
        val contentTextSize = mContentTextSize - 4
        setTextSize(contentTextSize)
    }

    fun resetTextSize() {
        // Resets to 18 sp converted to px, which still passes through the range check.
        val contentTextSize = DisplayUtils.spToPx(mContext, 18f)
        setTextSize(contentTextSize)
    }

    /**
     * Repaginates every chapter, then reselects the current page. It keeps the old position, cut
     * down to the new page count.
     */
    fun refresh() {
        for (i in 0 until mChapterList.size) {
            loadPages(mChapterList[i])
        }
        mCurPage = getCurrentPage(getCurrentChapterIndex())
        mPageView.drawCurPage(false)
    }

    /**
     * On success, remembers the page being left so pageCancel can restore it. Returns false when
     * nextPage gave null, after the listener may already have been asked to load more.
     */
    fun next(): Boolean {
        this.nextPage?.let {
            mCancelPage = mCurPage
            mCurPage = it
            mPageView.drawNextPage()
            mChapterListener?.onInitFinish()
            return true
        }
        return false
    }

    fun pageCancel() {
        // If the abandoned turn crossed into another chapter, the old chapter is announced again
        // before the page is restored.
        if (mCancelPage != null && mCancelPage?.chapterUrl != mCurPage?.chapterUrl) {
            mChapterListener?.onChapterChanged(mCancelPage?.title, mCancelPage?.chapterUrl)
        }
        mCurPage = mCancelPage
    }

    fun prev(): Boolean {
        this.prevPage?.let {
            mCancelPage = mCurPage
            mCurPage = it
            mPageView.drawNextPage()
            mChapterListener?.onInitFinish()
            return true
        }
        return false
    }

    fun toNextChapter() {
        if (mIsLastChapter) {
            // Uses the default byUrl value of false, unlike nextPage.
            mChapterListener?.onRequestNext()
            return
        }
        val nextIndex = getCurrentChapterIndex() + 1
        // Cleared before the lookup so getCurrentPageIndex returns 0 and the chapter opens at its
        // first page; nextIndex was already taken from the old page. If that chapter has no pages,
        // mCurPage stays null.
        mCurPage = null
        mCurPage = getCurrentPage(nextIndex)
        mPageView.refreshPage()
        mChapterListener?.onChapterChanged(mCurPage?.title, mCurPage?.chapterUrl)
    }

    fun toPreviousChapter() {
        if (mIsFirstChapter) {
            mChapterListener?.onRequestPrevious()
            return
        }
        val nextIndex = getCurrentChapterIndex() - 1
        mCurPage = null
        mCurPage = getCurrentPage(nextIndex)
        mPageView.refreshPage()
        mChapterListener?.onChapterChanged(mCurPage?.title, mCurPage?.chapterUrl)
    }

    fun setChapterListener(listener: ChapterListener) {
        mChapterListener = listener
    }

    /**
     * Builds a new list of urls in reading order.
     */
    fun getChapterUrlList(): List<String> {
        val chapterUrlList : MutableList<String> = mutableListOf()
        for (item in mChapterList) {
            chapterUrlList.add(item.url)
        }
        return chapterUrlList
    }

    fun getCurrentChapter(): ChapterData? {
        if (mChapterList.isEmpty()) {
            return null
        }

        // getCurrentChapterIndex returns either a found index or 0, so with a non-empty list the
        // min keeps the index in range.
        return mChapterList[min(mChapterList.size - 1, getCurrentChapterIndex())]
    }

    fun getCurrentChapterIndex(): Int {
        if (mCurPage == null) {
            return 0
        }
        // A linear search by url. It falls back to 0 when the url is not in the list, for instance
        // right after startRead clears it. insertChapter refuses duplicate urls, so the first
        // match is the only one.
        val currentIndex = mChapterList.indexOfFirst {
            it.url == mCurPage!!.chapterUrl
        }
        return if (currentIndex != -1) currentIndex else 0
    }

    fun getCurrentPage(): PageData? {
        return if (mChapterList.isEmpty() || mChapterList[getCurrentChapterIndex()].pages.isEmpty()) null else mChapterList[getCurrentChapterIndex()].pages[getCurrentPageIndex()]
    }

    fun getCurrentPageIndex(): Int {
        return mCurPage?.let{
            it.position
        }?: let {
            0
        }
    }

    fun getLastChapter(): ChapterData? {
        return if (mChapterList.isEmpty()) null else mChapterList.last()
    }

    fun getChapterList(): List<ChapterData> {
        // Returns the internal list itself, so callers see later inserts and clears.
        return mChapterList
    }

    fun setPageMode(pageMode: Int) {
        mPageMode = pageMode
        mPageView.setPageMode(mPageMode)
        mPageView.drawCurPage(false)
    }

    fun toChapterByUrl(url: String) {
        // Opens page 0 of the chapter whose url matches, then redraws and reports that chapter.
        val index = mChapterList.first {
            it.url == url
        }
        if (index != null) {
            mCurPage = index.pages.first()
            mPageView.refreshPage()
            mChapterListener?.onChapterChanged(index.title, index.url)
        }
    }

    fun getNextChapter(url: String): ChapterData? {
        if (mChapterList.isEmpty()) {
            return null
        }
        val urlIndex = mChapterList.indexOfFirst {
            it.url == url
        }

        // Null when the url is absent or names the last chapter. Example: 4 chapters with the url
        // at index 3 gives null; at index 1 gives chapter 2.
        if (urlIndex == -1 || urlIndex >= mChapterList.size - 1) {
            return null
        }

        return mChapterList[urlIndex + 1]
    }

    fun startRead(chapterData: ChapterData) {
        // The list is cleared even when the view is not ready, in which case it stays empty.
        mChapterList.clear()
        if (mPageView.isViewReady) {
            // Clearing first makes getCurrentPageIndex return 0, so the new chapter starts at its
            // first page.
            mCurPage = null
            loadPages(chapterData)
            mChapterList.add(chapterData)
            mCurPage = getCurrentPage(getCurrentChapterIndex())
            // Setting mCancelPage here means a pageCancel before any turn keeps this page.
            mCancelPage = mCurPage
            mPageView.drawCurPage(true)
            // Handler() binds to the calling thread's Looper, so startRead must be called on a
            // thread that has one. After 500 ms the page is redrawn and onPageChanged fires.
            Handler().postDelayed(Runnable {
                mPageView.refreshPage()
                mChapterListener?.onPageChanged()
            }, 500)
        }
    }

    fun insertChapter(chapterData: ChapterData, next: Boolean = true) {
        // A chapter whose url is already present is ignored, pages included.
        val foundChapter = mChapterList.firstOrNull() {
            it.url == chapterData.url
        }
        if (foundChapter != null) {
            return
        }
        loadPages(chapterData)
        if (!next) {
            // Prepending shifts every index, but mCurPage holds a url, so the current chapter
            // index still resolves correctly.
            mChapterList.add(0, chapterData)
            mIsInsertedPreChapter = true
        } else {
            mChapterList.add(chapterData)
            mIsInsertedPreChapter = false
        }
    }

    fun skipToPage(pos: Int) {
        try {
            // Jumps within the current chapter only. An out-of-range pos throws in getPageByIndex,
            // and the catch leaves the page unchanged.
            val page = getPageByIndex(pos)
            if (page != null) {
                mCurPage = page
                mPageView.drawCurPage(false)
            }
        } catch (e: Exception) {
            // 页码越界时忽略
        }
    }

    private fun getCurrentPage(chapterIndex: Int): PageData? {
        if (mChapterList.isEmpty() || mChapterList[chapterIndex].pages.isEmpty()) {
            return null
        }
        var currentPageIndex = getCurrentPageIndex()
        // Keeps the current position but caps it at the target chapter's last page. Example:
        // position 9 in a 6-page chapter gives 5.
        if (currentPageIndex >= mChapterList[chapterIndex].pages.size) {
            currentPageIndex = mChapterList[chapterIndex].pages.size - 1
        }
        return mChapterList[chapterIndex].pages[currentPageIndex]
    }

    private fun getPageByIndex(pos: Int): PageData? {
        if (mChapterList.isEmpty() || mChapterList[getCurrentChapterIndex()].pages.isEmpty()) {
            return null
        }
        return mChapterList[getCurrentChapterIndex()].pages[pos]
    }

    private fun setTextSize(textSize: Int) {
        // Accepts only 14 to 36 sp, converted to px. Spacing is then reset to half the size and
        // the full size, e.g. 40 px gives 20 and 40.
        if ((textSize >= DisplayUtils.spToPx(mContext, 14f)) &&
            (textSize <= DisplayUtils.spToPx(mContext, 36f))) {
            mContentTextSize = textSize
            mParagraphSpacing = mContentTextSize / 2
            mVerticalSpacing = mContentTextSize
            mTextPaint.textSize = mContentTextSize.toFloat()
            // With no chapters, the paint changes but the size is neither saved to prefs nor used
            // to repaginate.
            if (mChapterList.isEmpty()) return
            ReaderPrefs.setContentSize(mContext, mContentTextSize)
            for (i in 0 until mChapterList.size) {
                loadPages(mChapterList[i])
            }
            mCurPage = getCurrentPage(getCurrentChapterIndex())
            mPageView.refreshPage()
        }
    }

    fun setBookmarkView(bookmarks: MutableList<BookmarkData>) {
        this.mBookmarkList = bookmarks
        // Reselecting the page and refreshing makes the bookmark icon appear or disappear at once.
        mCurPage = getCurrentPage(getCurrentChapterIndex())
        mPageView.refreshPage()
    }

    fun setFontSize(size: Int) {
        setTextSize(size)
    }

    fun setLineSpacing(spacing: Float) {
        // Example: size 40 and spacing 1.5 give 20 * 1.5 = 30, and 60 after a paragraph. This
        // value is not saved to prefs here.
        mParagraphSpacing = (mContentTextSize / 2 * spacing).toInt()
        mVerticalSpacing = mParagraphSpacing * 2

        if (mChapterList.isEmpty()) return
        for (i in 0 until mChapterList.size) {
            loadPages(mChapterList[i])
        }
        mCurPage = getCurrentPage(getCurrentChapterIndex())
        mPageView.refreshPage()
    }

    fun setTheme(theme: Int, night: Boolean) {
        // Night mode overrides the theme number. In day mode, themes 1 to 5 pick the background;
        // any other number keeps the previous background and content colour, but still switches
        // the tool colour to day.
        if (night) {
            ReaderPrefs.setNightMode(mContext, true)
            mBackgroundColor = ContextCompat.getColor(mContext, R.color.reader_bg_night)
            mContentTextColor = ContextCompat.getColor(mContext, R.color.reader_font_night)
            mToolTextColor = ContextCompat.getColor(mContext, R.color.reader_tool_color_night)
        } else {
            ReaderPrefs.setNightMode(mContext, false)
            mToolTextColor = ContextCompat.getColor(mContext, R.color.reader_tool_color_day)
            when (theme) {
                1 -> {
                    mBackgroundColor = ContextCompat.getColor(mContext, R.color.reader_bg_1)
                    mContentTextColor = ContextCompat.getColor(mContext, R.color.reader_font_day)
                }
                2 -> {
                    mBackgroundColor = ContextCompat.getColor(mContext, R.color.reader_bg_2)
                    mContentTextColor = ContextCompat.getColor(mContext, R.color.reader_font_day)
                }
                3 -> {
                    mBackgroundColor = ContextCompat.getColor(mContext, R.color.reader_bg_3)
                    mContentTextColor = ContextCompat.getColor(mContext, R.color.reader_font_day)
                }
                4 -> {
                    mBackgroundColor = ContextCompat.getColor(mContext, R.color.reader_bg_4)
                    mContentTextColor = ContextCompat.getColor(mContext, R.color.reader_font_day)
                }
                5 -> {
                    mBackgroundColor = ContextCompat.getColor(mContext, R.color.reader_bg_5)
                    mContentTextColor = ContextCompat.getColor(mContext, R.color.reader_font_day)
                }
            }
        }

        // The new colours are pushed into every paint and the view, then redrawn.
        mToolPaint.color = mToolTextColor
        mPageView.setBgColor(mBackgroundColor)
        mTextPaint.color = mContentTextColor
        mBgPaint.color = mBackgroundColor
        mPageView.refreshPage()
    }

    private fun drawBackground(bitmap: Bitmap?, isUpdate: Boolean) {
        if (mCurPage == null) {
            return
        }

        // A full draw fills the bitmap, writes the chapter title top-left and the page count
        // bottom-right. An update only repaints the right half of a strip at the bottom, from
        // mToolBoxHeight minus 2 dp above the bottom edge down to the bottom.
        canvas.setBitmap(bitmap!!)
        // Subtracting (top + bottom) / 2 from the centre centres the text vertically. Example: top
        // -20 and bottom 5 put the baseline 7.5 px below centerY.
        val topToolTextY = mTopToolRect.centerY() - mToolPaint.fontMetrics.top / 2 - mToolPaint.fontMetrics.bottom / 2
        val bottomToolTextY = mBottomToolRect.centerY() - mToolPaint.fontMetrics.top / 2 - mToolPaint.fontMetrics.bottom / 2

        if (!isUpdate) {
            canvas.drawColor(mBackgroundColor)

            if (mChapterList.isNotEmpty()) {
                mToolPaint.textAlign = Paint.Align.LEFT
                canvas.drawText(
                    mChapterList[getCurrentChapterIndex()].title,
                    mMarginHorizontal.toFloat(),
                    topToolTextY,
                    mToolPaint

                )
            }
            // position counts from 0, so the first of 12 pages shows "1 / 12".
            val pageCountStr = (mCurPage!!.position + 1).toString() + " / " + mChapterList[getCurrentChapterIndex()].pages.size
            mToolPaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(pageCountStr, (mDisplayWidth - mMarginHorizontal).toFloat(), bottomToolTextY, mToolPaint)
        } else {
            mBgPaint.color = mBackgroundColor
            canvas.drawRect(
                (mDisplayWidth / 2).toFloat(),
                (mDisplayHeight - mToolBoxHeight + DisplayUtils.dp2px(mContext, 2f)).toFloat(),
                mDisplayWidth.toFloat(),
                mDisplayHeight.toFloat(),
                mBgPaint
            )
        }

    }

    internal fun onDraw(bitmap: Bitmap, isUpdate: Boolean) {
        // The header and footer always go to PageView's bgBitmap. Text goes to the given bitmap
        // only on a full draw. postInvalidate lets this run off the UI thread.
        drawBackground(mPageView.bgBitmap, isUpdate)

        if (!isUpdate) {
            drawContent(bitmap)
        }
        mPageView.postInvalidate()
    }

    private fun drawContent(bitmap: Bitmap) {
        if (mCurPage == null) return
        canvas.setBitmap(bitmap)
        val chapterTitle = lastSegment(mCurPage?.chapterUrl)
        // A bookmark matches when its chapterName contains the url's last segment and its page
        // equals the current position.
        val isBookmark = mBookmarkList.any { it.chapterName.contains(chapterTitle) && it.page == mCurPage?.position }

        if (mPageMode == PageView.coverMode) {
            canvas.drawColor(mBackgroundColor)
        }
        // Matches the costs in loadPages. With size 40 and spacing 20/40, a wrapped line advances
        // 60 and a paragraph end advances 80.
        val wordHeight = mParagraphSpacing + mTextPaint.textSize.toInt()
        val paragraphHeight = mVerticalSpacing + mTextPaint.textSize.toInt()
        var startY: Float
        startY = if (mPageMode == PageView.coverMode) {
            // Starting at -top puts the first line's ascent exactly at the top edge.
            0f + (-mTextPaint.fontMetrics.top)
        } else {
            mTopToolRect.bottom - mTextPaint.fontMetrics.top + mVerticalSpacing
        }
        for (line in mCurPage!!.lines!!) {
            val startX = mMarginHorizontal.toFloat()
            canvas.drawText(line, startX, startY, mTextPaint)
            startY += if (line.endsWith("\n")) paragraphHeight else wordHeight
        }
        if (isBookmark) drawBookmak(canvas)

    }

    /**
     * 绘制书签
     */
    private fun drawBookmak(canvas: Canvas) {
        // The icon's x is the right edge minus the bookmark width and 19 dp. Its drawable must be
        // a BitmapDrawable for the cast to hold.
        val bookmarkX =  mDisplayWidth - width - DisplayUtils.dp2px(mContext, 19f)
        val drawable = mContext.resources.getDrawable(R.drawable.icon_novel_bookmark_sel)
        canvas.drawBitmap((drawable as BitmapDrawable).bitmap, bookmarkX,0f, mBookmarksPaint)
    }

    fun setDisplaySize(w: Int, h: Int) {
        mDisplayWidth = w
        mDisplayHeight = h
        mNextBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)

        // With the default 15 dp box and 20 dp margin, the top rect spans 15 to 20 dp and text
        // starts below 20 dp. The bottom rect spans 35 dp up from the bottom edge.
        mTopToolRect = Rect(0, mToolBoxHeight, mDisplayWidth, mMarginVertical)
        mBottomToolRect = Rect(0, mDisplayHeight - mMarginVertical - mToolBoxHeight, mDisplayWidth, mDisplayHeight)
    }

    /**
     * Rebuilds the chapter's pages from scratch. Each line costs the text size plus paragraph
     * spacing, or vertical spacing when it ends a paragraph. Example: height 1000, top rect bottom
     * 60 and spacing 40 give a budget of 1000 - 120 - 80 = 800; with size 40, wrapped lines cost
     * 60 each.
     */
    private fun loadPages(chapterData: ChapterData) {
        chapterData.pages.clear()
        val pageLines = mutableListOf<String>()
        var rHeight = mDisplayHeight - mTopToolRect.bottom * 2 - mVerticalSpacing * 2
        val contentText = chapterData.content
        var paragraph: String

        val bufferedReader = BufferedReader(StringReader(contentText), 8 * 1024)
        var line = bufferedReader.readLine()
        while (line != null) {
            // Removes every whitespace character, including spaces inside the line; lines left
            // empty are skipped.
            paragraph = line.replace("\\s".toRegex(), "")
            if (paragraph == "") {
                line = bufferedReader.readLine()
                continue
            }
            // Each paragraph gets a two-space indent and a trailing newline before conversion with
            // halfToFull; that newline marks its last line.
            paragraph = ("  $paragraph" + "\n").halfToFull()
            // 逐行拆分段落
            while (paragraph.isNotEmpty()) {
                rHeight = rHeight - mTextPaint.textSize.toInt()
                // 一页已经填充满了，创建新的 PageData
                if (rHeight < 0) {
                    var chapter = PageData(chapterData.url)
                    chapter.title = chapterData.title
                    // Each page's position is the page count before it is added, so pages are
                    // numbered 0, 1, 2 in order.
                    chapter.position = if (chapterData.pages.isEmpty()) 0 else chapterData.pages.size
                    chapter.lines = pageLines.toMutableList()
                    chapterData.pages.add(chapter)

                    pageLines.clear()
                    rHeight = mDisplayHeight - mTopToolRect.bottom * 2 - mVerticalSpacing * 2
                    continue
                }
                // 测量一行占用的字符数
                val length2 = mTextPaint.breakText(
                    paragraph,
                    true,
                    (mDisplayWidth - mMarginHorizontal * 2).toFloat(),
                    null
                )
                val subStr = paragraph.substring(0, length2)

                val br: Int
                // A lone leftover "\n" is not drawn as a line, but it still uses the vertical
                // spacing and the text size already taken.
                if (subStr != "\n") {
                    pageLines.add(subStr)
                    br = if (!subStr.endsWith("\n")) mParagraphSpacing else mVerticalSpacing

                    rHeight -= br
                } else {
                    br = mVerticalSpacing
                    rHeight -= br
                }

                // 裁剪
                paragraph = paragraph.substring(length2)
            }
            line = bufferedReader.readLine()
        }

        // The leftover lines form the final page. Content with no non-blank lines leaves the
        // chapter with no pages, which next and prev skip.
        if (pageLines.size != 0) {
            val chapter = PageData(chapterData.url)
            chapter.title = chapterData.title
            chapter.position = if (chapterData.pages.isNotEmpty()) chapterData.pages.size else 0
            chapter.lines = pageLines.toMutableList()
            chapterData.pages.add(chapter)
            pageLines.clear()
        }

    }

    /**
     * Callbacks to the host. nextPage passes mIsInsertedPreChapter as byUrl, while toNextChapter
     * uses the default false.
     */
    interface ChapterListener {
        fun onChapterChanged(title: String?, url: String?)
        fun onRequestNext(byUrl: Boolean = false)
        fun onInitFinish()
        fun onPageChanged()
        fun onRequestPrevious()
    }

}
