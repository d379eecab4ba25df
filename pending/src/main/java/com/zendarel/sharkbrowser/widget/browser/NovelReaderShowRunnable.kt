/*
 * Opens the novel reader inside the browser widget when run, and does nothing when no browser
 * controller is attached. It switches the widget into read mode and builds a NovelReaderFragment.
 * The fragment gets the constructor's bookmark, parsed novel data, url, script and pattern plus
 * the current cookies, and is placed in the novel container. The anonymous ReaderOperateCallback
 * routes the reader's actions back to the widget and its browser controller.
 */
package com.zendarel.sharkbrowser.widget.browser

import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import android.view.View
import android.widget.FrameLayout
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.module.novelreader.NovelReaderFragment
import com.zendarel.sharkbrowser.widget.FloatingWindow
import online.bugfly.novelwebparser.data.WebNovelData

/**
 * @Description:    阅读模式fragment具体实现
 */
class NovelReaderShowRunnable(private val web: KingWeb,
                              private val byBookmark: Boolean,
                              private val bookmark: NovelBookMarkBean?,
                              private val data: WebNovelData?,
                              private val url: String,
                              private val js: String,
                              private val pattern: String) : Runnable {

    override fun run() {
        // Inside this block, it is the browser controller, used by the callbacks and for the
        // fragment manager.
        web.mBrowserController?.let {
            web.toolbarAnim(false, false)
            web.findViewById<FrameLayout>(R.id.novelFragmentBox).visibility = View.VISIBLE
            web.mIsReadMode = true

            // Full-screen dragging stays off while the reader covers the page.
            web.mFullScrrenDragEnable = false

            // && binds tighter than ||, so the flag is true when the floating window exists and is
            // visible, or whenever the reader was opened from a bookmark. For example, byBookmark
            // true with no floating window still gives true.
            val isFloatingWindow = FloatingWindow.isCreate() && FloatingWindow.getInstance().isVisble || byBookmark

            val fragment = NovelReaderFragment.newInstance(isFloatingWindow, bookmark, data, url, js, pattern, web.mCurrentCookieList, object : NovelReaderFragment.ReaderOperateCallback {
                override fun FloatingBtnShow(show: Boolean) {
                    web.readerModedFloatingButton?.apply {
                        // The button animates only when it is currently visible.
                        if (visibility()) {
                            web.readerModedFloatingButton?.showAndHideViewWithaAnimal(show)
                        }
                    }
                }

                override fun onFinish(fragment: NovelReaderFragment) {
                    web.closeNovelReaderFragment(showHome = false)
                }

                override fun onBtmMenuClick(number: Int) {
                    // The controller handles every number first. Then 5 hides the novel container,
                    // and both 4 and 5 bring the toolbar back.
                    it.onBottomMenuClick(number)
                    if (number == 5) web.findViewById<FrameLayout>(R.id.novelFragmentBox).visibility = View.GONE
                    if (number == 4 || number == 5) {
                        web.toolbarAnim(true)
                    }
                }

                override fun onToSearch(url: String) {
                    it.toSearch(url)
                }

                override fun onToUrl(url: String) {
                    web.gotoUrl(url)
                }

                override fun onNightModeChange() {
                    web.mNightModeChange = true
                }

                override fun onFloatBtnClick(cancel: Boolean) {
                    // With cancel set, only the floating window is hidden. Otherwise the reader
                    // closes with goBack, and the page steps back once more if it is a novel page
                    // and the home page is not showing.
                    if (cancel) {
                        FloatingWindow.getInstance().showFloatWindow(false, false)
                    } else {
                        web.closeNovelReaderFragment(showHome = false, goBack = true)
                        if (web.mIsNovelPage && web.findViewById<FrameLayout>(R.id.homePageBox).visibility != View.VISIBLE) web.goBack()
                    }
                }
            })

            it.fragmentManager().beginTransaction().apply {
                // The novel container's id serves both as the target container and, as a string,
                // as the tag.
                b(web.findViewById<FrameLayout>(R.id.novelFragmentBox).id, fragment, web.findViewById<FrameLayout>(R.id.novelFragmentBox).id.toString())
                j()
            }
        }
    }
}
