/*
 * Reloads the browser page on a repeating timer the user picks, shows a draggable floating badge
 * while the timer runs, and offers bottom-sheet panels to start, change or stop it.
 * showTimingOperationPanel is the entry point: it opens the close panel if a refresh is already
 * queued on the handler, and otherwise the time picker. Starting sets the interval, posts this
 * Runnable and builds the badge; each run() reloads the page and posts itself again. Stopping
 * removes the queued post and the badge, and clears keep-screen-on. The handler's queue,
 * timingView and the static timingActive flag together record whether the loop is running.
 */
package com.zendarel.sharkbrowser.module.browser

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.dialog.BottomDialog
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.ext.statusBarHeight
import com.calsavik.ext.screenHeight
import com.calsavik.ext.screenWidth
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.customview.RoundProgressBar
import com.zendarel.sharkbrowser.widget.customview.WeightFlowLayout
import com.zendarel.sharkbrowser.widget.wheelview.WheelView
import com.calsavik.ext.logTagged

/**
 * 定时刷新功能封装
 */
class TimingRefreshWeb(private val activity: BrowserActivity) : Runnable {

    /**
     * Floating badge, non-null only from startTimingRefresh until stopTimingRefresh; the picker
     * uses it to tell a change of interval from a fresh start.
     */
    private var timingView: View? = null

    private var timingCountView: TextView? = null

    private var progressBar: RoundProgressBar? = null

    /**
     * Toggled in the picker panel and acted on only when the user stops from the close panel; both
     * persist for the life of this instance.
     */
    private var clearCacheOnStop = false
    private var openNonTraceMode = false

    /**
     * Seconds of the last picked option; 0 means none, and since no option is 0 nothing is
     * preselected on first open.
     */
    private var selectedSeconds: Int = 0

    /**
     * Insertion order sets the button order in the panel; each value is the interval in seconds
     * and also becomes the button's tag.
     */
    private val timingOptions = linkedMapOf(
        R.drawable.btn_timing_1s to 1,
        R.drawable.btn_timing_5s to 5,
        R.drawable.btn_timing_15s to 15,
        R.drawable.btn_timing_30s to 30,
        R.drawable.btn_timing_60s to 60,
        R.drawable.btn_timing_180s to 180
    )

    companion object {
        // Companion state, so it is shared by every instance; start, stop and run() write it.
        private var timingActive: Boolean = false

        fun isTimingActive(): Boolean = timingActive

        fun setTimingActive(value: Boolean) {
            timingActive = value
        }
    }

    /**
     * Drag state for the badge's touch listener: result is what the listener returns, lastx/lasty
     * the previous raw pointer position, dx/dy where the press began.
     */
    var result = false
    var lastx = 0f
    var lasty = 0f
    var dx = 0
    var dy = 0

    /**
     * Current interval in milliseconds; reused by every repost and shown (as seconds) in the close
     * panel.
     */
    private var timingMillis = 0L

    /**
     * Runnables posted with postDelayed are queued as messages with what 0, so hasMessages(0) and
     * removeMessages(0) below test for and cancel the pending refresh.
     */
    private var handler: Handler = Handler()

    /**
     * Cancels the pending run, detaches the badge and nulls it, so the next start inflates a fresh
     * badge.
     */
    private fun stopTimingRefresh() {
        progressBar?.stopAnimator()

        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        handler.removeMessages(0)
        if (timingView?.parent != null) {
            (timingView?.parent as? ViewGroup)?.removeView(timingView)
        }
        timingView = null
        timingActive = false

    }

    override fun run() {
        // Once the activity is going away, end the loop instead of reloading and rescheduling.
        if (activity.isFinishing || activity.isDestroyed) {
            timingActive = false
            return
        }
        //刷新web
        activity.mSharkBrowser?.kingWeb?.reloadPage()
        if (BrowserSplitScreen.isSplitScreenShowing) {
            activity.mSharkBrowser?.tabManager?.getSplitScreenTab()?.getKingWeb()?.reloadPage()
        }
        // Reposts with the stored interval, so the loop runs until stopTimingRefresh removes the
        // post; changing the interval needs a stop then a start.
        postDelayedRefresh(timingMillis)
    }

    /**
     * Returns size + 1 labels from "0" to size, e.g. 12 gives "0".."12", so a wheel position
     * equals its number.
     */
    private fun getWheelItems(size: Int): ArrayList<String> {
        val wheelItems = arrayListOf<String>()
        for (i in 0..size) {
            wheelItems.add("$i")
        }
        return wheelItems
    }

    private fun showClosePanel() {
        val closePanel = BottomDialog(activity)
        closePanel.setContentView(R.layout.dialog_timing_refresh_close)
        closePanel.findViewById<TextView>(R.id.timingRefreshCloseRefreshTime).text =
            "刷新时间为:${timingMillis / 1000}秒"
        closePanel.findViewById<TextView>(R.id.timingRefreshCloseCancel).setOnClickListener {
            closePanel.dismiss()
        }
        closePanel.findViewById<TextView>(R.id.timingRefreshCloseStopRefresh).setOnClickListener {
            // This already detaches the badge and nulls timingView, so the check below finds no
            // parent and does nothing.
            stopTimingRefresh()

            if (timingView?.parent != null) {
                (timingView?.parent as? ViewGroup)?.removeView(timingView)
            }
            if (openNonTraceMode) {
                // Sets the non-trace setting back to the tab manager's current state.
                SettingsManager.setNonTraceMode(BrowserTabManager.isNonTraceModeEnabled())
            }
            if (clearCacheOnStop) {
                activity.mTabManager.getActiveTab()?.getKingWeb()?.curWebView?.clearCache(true)
                activity.mTabManager.getActiveTab()?.getKingWeb()?.curWebView?.clearHistory()
            }
            closePanel.dismiss()
        }
        closePanel.findViewById<TextView>(R.id.timingRefreshCloseModifyTime).setOnClickListener {
            // The timer keeps running and timingView stays set, so the picker opens in change
            // mode.
            showSelectTimePanel()
            closePanel.dismiss()
        }
        closePanel.show()
    }

    private fun showCustomTimePanel() {
        val timingPanel = BottomDialog(activity)

        timingPanel.setContentView(R.layout.dialog_timing_refresh)
        val hourWheelView = timingPanel.findViewById<WheelView>(R.id.wheelHour)
        val minutesWheelView = timingPanel.findViewById<WheelView>(R.id.wheelMinutes)
        timingPanel.findViewById<Button>(R.id.timingDialogCancel).setOnClickListener {
            timingPanel.dismiss()
        }
        hourWheelView.setItems(getWheelItems(12), 0)
        // The minutes wheel starts at position 1, so the default is 0 h 1 min = 60 s.
        minutesWheelView.setItems(getWheelItems(60), 1)

        timingPanel.findViewById<Button>(R.id.timingDialogConfirm).setOnClickListener {
            val timingSettings =
                hourWheelView.selectedPosition * 60 * 60 + minutesWheelView.selectedPosition * 60
            val seconds = timingSettings

            if (seconds == 0) {
                activity.showToast("请选择时间")
                return@setOnClickListener
            }
            timingPanel.dismiss()
            // Cancelling first keeps a single refresh queued; without it two self-reposting loops
            // would run.
            if (handler.hasMessages(0)) {
                stopTimingRefresh()
            }
            startTimingRefresh(seconds)
        }
        timingPanel.show()
    }

    private fun showSelectTimePanel() {
        val timingPanel = BottomDialog(activity)
        timingPanel.setContentView(R.layout.dialog_timing_refresh_time)
        val btnStartRefresh = timingPanel.findViewById<Button>(R.id.timingTimeStart)
        val btnCancelRefresh = timingPanel.findViewById<Button>(R.id.timingTimeCancel)
        val timingImagesContainer = timingPanel.findViewById<WeightFlowLayout>(R.id.timingTimes)
        val buttonClearCache = timingPanel.findViewById<ImageButton>(R.id.button_refresh_end_clear)
        val buttonNotrackMode =
            timingPanel.findViewById<ImageButton>(R.id.button_refresh_with_incognito)

        // Show the stored flags; each click below flips the flag and the button together.
        buttonClearCache.isSelected = clearCacheOnStop
        buttonNotrackMode.isSelected = openNonTraceMode

        buttonClearCache.setOnClickListener {
            clearCacheOnStop = !buttonClearCache.isSelected
            buttonClearCache.isSelected = clearCacheOnStop
        }

        buttonNotrackMode.setOnClickListener {
            openNonTraceMode = !buttonNotrackMode.isSelected
            buttonNotrackMode.isSelected = openNonTraceMode
        }

        // The one selected option in this panel; clicks move the selection and the start button
        // requires it.
        var lastSelectedImageView: ImageView? = null

        timingOptions.forEach { entry ->
            ImageView(activity).apply {
                setImageDrawable(ContextCompat.getDrawable(activity, entry.key))
                layoutParams = ViewGroup.LayoutParams(50f.dpToPx(), 50f.dpToPx())
                adjustViewBounds = true
                tag = entry.value
                // 预先选中当前的刷新间隔
                if (lastSelectedImageView == null && selectedSeconds == entry.value) {
                    isSelected = true
                    lastSelectedImageView = this
                }
                setOnClickListener {
                    lastSelectedImageView?.run {
                        isSelected = false
                    }
                    isSelected = true
                    selectedSeconds = entry.value
                    lastSelectedImageView = this
                }
                timingImagesContainer.addView(this)
            }
        }

        // A visible badge means a timer is running, so the button confirms a change instead of a
        // start.
        if (timingView != null) {
            btnStartRefresh.text = "确认修改"
        }

        btnStartRefresh.setOnClickListener {
            if (lastSelectedImageView != null) {
                if (openNonTraceMode) {
                    SettingsManager.setNonTraceMode(true)
                }
                // Stop first so the old post and badge are replaced rather than duplicated.
                if (handler.hasMessages(0)) {
                    stopTimingRefresh()
                }
                startTimingRefresh(selectedSeconds)
                timingPanel.dismiss()
            } else {
                activity.showToast("请选择时间")
            }
        }
        btnCancelRefresh.setOnClickListener {
            timingPanel.dismiss()
        }
        timingPanel.show()
    }

    /**
     * A queued post means a timer is running, so the user gets the stop or change panel.
     */
    fun showTimingOperationPanel() {
        if (handler.hasMessages(0)) {
            showClosePanel()
        } else {
            showSelectTimePanel()
        }
    }

    private fun startTimingRefresh(seconds: Int) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        timingMillis = seconds * 1000L
        // The first reload comes after one full interval, not right away.
        postDelayedRefresh(timingMillis)
        timingActive = true

        // The badge is built once per run; a change of interval keeps it and only resets the count
        // and animation below.
        if (timingView == null) {
            timingView = View.inflate(activity, R.layout.view_auto_refresh_timing, null)
            progressBar = timingView!!.findViewById(R.id.auto_refresh_timing_progress)
            timingCountView = timingView!!.findViewById(R.id.auto_refresh_timing_count_text)
            progressBar?.apply {
                setProgressListener {
                    timingCountView?.text = "已刷新" + it + " 次"
                }
            }
            val params = android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_END)
            // Raw pixel margins; the drag bounds below reuse 200 as the top limit and 33 as the
            // right gap.
            params.topMargin = 200
            params.rightMargin = 33
            activity.findViewById<SharkFrameLayout>(R.id.mRootLayout)
                .addView(timingView, params)
            timingView?.setOnClickListener {
                showClosePanel()
            }

            // Screen sizes are read once here and the drag bounds use these values.
            val screenWidth = activity.screenWidth()
            val screenHeight = activity.screenHeight()
            val statusBar = activity.statusBarHeight()

            //添加触摸监听mTimingView(拖动位置)
            timingView?.setOnTouchListener { v, event ->
                when (event.action) {
                    // Record the press point both for move deltas and for deciding drag versus tap
                    // on release.
                    MotionEvent.ACTION_DOWN -> {
                        lastx = event.rawX
                        lasty = event.rawY
                        dx = event.rawX.toInt()
                        dy = event.rawY.toInt()
                        result = false
                    }

                    MotionEvent.ACTION_UP -> {
                        val eventY = event.rawY
                        val eventX = event.rawX
                        val ux = Math.abs(eventX - dx)
                        val uy = Math.abs(eventY - dy)
                        // Counts as a drag when either axis moved more than 10 px; returning
                        // true then consumes the release so the click panel does not open.
                        result = ux > 10 || uy > 10
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // New position is the view's current position plus how far the pointer
                        // moved since the last event.
                        val newX = v.x + (event.rawX - lastx)
                        val nowY = v.y + (event.rawY - lasty)

                        logTagged("mTimingView", "nowY:${nowY}")
                        logTagged("mTimingView", "lasty:${lasty}")
                        logTagged("mTimingView", "(nowY-lasty):${(nowY - lasty)}")

                        // 只在可移动范围内更新位置
                        val maxY = (screenHeight - statusBar).toFloat()
                        // A move is applied only if both axes stay in bounds; e.g. Y in range but
                        // X past maxX leaves the badge where it is.
                        if (nowY >= 200f && nowY <= maxY) {
                            val maxX = screenWidth - timingView!!.width - 33f
                            if (newX >= 0f && newX <= maxX) {
                                v.x = newX
                                v.y = nowY
                            }
                        }
                        // Updated even when a move is rejected, so the next delta is measured from
                        // here and the badge does not jump.
                        lastx = event.rawX
                        lasty = event.rawY
                        logTagged("mTimingView", "v.y:${v.y}")
                        result = false
                    }

                }
                result

            }
        }
        //重置计时器
        timingCountView?.text = "已刷新0次"
        progressBar?.stopAnimator()
        progressBar?.startAnimator(timingMillis)
    }

    /**
     * Posts this object, so the delayed call lands in run().
     */
    private fun postDelayedRefresh(millis: Long) {
        handler.postDelayed(this, millis)
    }
}
