/*
 * Adapts the KingWeb browser widget to the KingWebVideoController interface, each override
 * delegating to the widget's views, flags or runnables. Video playback is handed to runnables
 * posted to a view's message queue, so they run later on the UI thread rather than inside the
 * call. The reader-related methods first check that the novel container view is visible. The
 * bookmark and record calls reach the reader only through web.currNovelFragment and do nothing
 * when it is null.
 */
package com.zendarel.sharkbrowser.widget.browser

import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import androidx.cardview.widget.CardView
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.KingWebVideoController
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.widget.AnimatedProgressBar

/**
 * @Description:    初始化页面视频控制器
 */
class InitViewVideoController(private val web: KingWeb, private val context: Context) : KingWebVideoController {

    override fun play() {
        // Queues PlayRunnable on the widget instead of running it here, passing this controller so
        // the runnable can call back into it.
        web.post(PlayRunnable(this))
    }

    override fun playVideoOnWeb() {
        // The web-side play runnable is skipped when the Ijk player owns playback, yet isPlayOnWeb
        // is still set to true in both cases.
        if (!web.mIsPlayByIjkPlayer) {
            web.curWebView.post(PlayVideoOnWebRunnable(this))
        }
        web.curWebView.isPlayOnWeb = true
    }

    override fun changeSeachEditColor(isNightMode: Boolean) {
        // Both branches set the same views in the same order. Night uses dark grey backgrounds
        // with a slightly lighter divider line, and day uses white with a light grey divider. Each
        // branch swaps the search field and progress bar drawables and resets the toolbar alpha to
        // 1.
        if (isNightMode) {
            web.findViewById<RelativeLayout>(R.id.topToolbarBox).alpha = 1f
            web.findViewById<RelativeLayout>(R.id.topToolbarBox).setBackgroundColor(Color.parseColor("#202020"))
            web.findViewById<CardView>(R.id.webRootView).setBackgroundColor(Color.parseColor("#202020"))
            web.findViewById<LinearLayout>(R.id.kingWebBox).setBackgroundColor(Color.parseColor("#202020"))
            web.findViewById<WebFrameLayout>(R.id.webViewBox).setBackgroundColor(Color.parseColor("#202020"))
            web.findViewById<TextView>(R.id.webLines).setBackgroundColor(Color.parseColor("#303030"))
            web.findViewById<EditText>(R.id.webTitle).background = ContextCompat.getDrawable(context, R.drawable.search_bg_night)
            web.findViewById<AnimatedProgressBar>(R.id.progressBar).background = ContextCompat.getDrawable(context, R.drawable.progress_web_night)
        } else {
            web.findViewById<RelativeLayout>(R.id.topToolbarBox).alpha = 1f
            web.findViewById<RelativeLayout>(R.id.topToolbarBox).setBackgroundColor(Color.parseColor("#ffffff"))
            web.findViewById<CardView>(R.id.webRootView).setBackgroundColor(Color.parseColor("#ffffff"))
            web.findViewById<LinearLayout>(R.id.kingWebBox).setBackgroundColor(Color.parseColor("#ffffff"))
            web.findViewById<WebFrameLayout>(R.id.webViewBox).setBackgroundColor(Color.parseColor("#ffffff"))
            web.findViewById<TextView>(R.id.webLines).setBackgroundColor(Color.parseColor("#e8e8e8"))
            web.findViewById<EditText>(R.id.webTitle).background = ContextCompat.getDrawable(context, R.drawable.search_bg_day)
            web.findViewById<AnimatedProgressBar>(R.id.progressBar).background = ContextCompat.getDrawable(context, R.drawable.progress_web_day)
        }
    }

    override fun saveReadingRecord() {
        // Saving happens only while the novel container is visible and a browser controller is
        // attached; otherwise the call does nothing.
        val readerShowing = web.findViewById<FrameLayout>(R.id.novelFragmentBox).visibility == View.VISIBLE && web.mBrowserController != null
        if (readerShowing) {
            web.currNovelFragment?.saveReadingRecord()
        }
    }

    override fun onCollectionBookmark(position: Int): Boolean {
        // Returns true only when a controller is attached and the novel container is visible, so
        // false tells the caller the reader did not take the bookmark action.
        var isReaderMode = false
        if (web.mBrowserController != null) {
            val currNovelFragment = web.currNovelFragment
            val readerShowing = web.findViewById<FrameLayout>(R.id.novelFragmentBox).visibility == View.VISIBLE
            if (readerShowing) {
                isReaderMode = true
                // Position 1 only adds the bookmark; any other position also closes the reader
                // menu with showMenu(false).
                if (position == 1) {
                    currNovelFragment?.addBookmark()
                } else {
                    currNovelFragment?.addBookmark()
                    currNovelFragment?.showMenu(false)
                }

            }
        }
        return isReaderMode
    }

    override fun enterReadMode(novelBookmark: NovelBookMarkBean) {
        // Passes true as the first argument together with the chosen bookmark.
        web.enterReaderModeByBookmark(true, novelBookmark)
    }
}
