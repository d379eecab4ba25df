/*
 * Builder.show creates the window and shows the spinner with the loading text, centred over root.
 * The caller later calls showSavePopupWindow to swap the spinner for a result mark, then
 * dismissSavePopupWindow to close it. The companion helpers use one message for both results.
 * showToast goes straight to a result mark and closes it after TOAST_DURATION. showToastWithAnim
 * fades the spinner in and returns the window for the caller to close.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.zendarel.sharkbrowser.R

/**
 * Centered popup over [root]: a spinner with the loading text, which [showSavePopupWindow] turns
 * into the success (R.id.save_success) or fail (R.id.save_fail) mark with its text.
 */
class LoadingPopupWindow private constructor(
    context: Context,
    private val root: ViewGroup,
    private val successText: String,
    private val failText: String
) : PopupWindow(LayoutInflater.from(context).inflate(R.layout.popup_loading, root, false),
    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {

    /**
     * This returns the window itself, so Builder.show can create and show it in one expression.
     */
    private fun showLoading(text: String) = apply {
        contentView.findViewById<TextView>(R.id.loading_text).text = text
        showAtLocation(root, Gravity.CENTER, 0, 0)
    }

    /** [resultId] is R.id.save_success or R.id.save_fail. */
    fun showSavePopupWindow(resultId: Int) {
        contentView.findViewById<View>(R.id.loading_progress).visibility = View.GONE
        contentView.findViewById<View>(R.id.save_success).visibility =
            if (resultId == R.id.save_success) View.VISIBLE else View.GONE
        contentView.findViewById<View>(R.id.save_fail).visibility =
            if (resultId == R.id.save_fail) View.VISIBLE else View.GONE
        contentView.findViewById<TextView>(R.id.loading_text).text =
            if (resultId == R.id.save_success) successText else failText
        // The popup is shown here only if it is not showing yet, so calling this after the spinner
        // updates the same popup in place. An id other than the two marks hides both and shows the
        // fail text.
        if (!isShowing) showAtLocation(root, Gravity.CENTER, 0, 0)
    }

    fun dismissSavePopupWindow() {
        // This is guarded, so a second call, or showToast's delayed close after a manual close,
        // does nothing.
        if (isShowing) dismiss()
    }

    class Builder {
        private var loadingText = ""
        private var successText = ""
        private var failText = ""

        fun setLoadingText(text: String) = apply { loadingText = text }

        fun setSuccessText(text: String) = apply { successText = text }

        fun setFailText(text: String) = apply { failText = text }

        fun show(context: Context, root: ViewGroup): LoadingPopupWindow =
            LoadingPopupWindow(context, root, successText, failText).showLoading(loadingText)
    }

    companion object {
        private const val TOAST_DURATION = 1500L

        /** Shows the [resultId] mark with [msg] and closes it after 1.5 s. */
        fun showToast(context: Context, root: ViewGroup, resultId: Int, msg: String) {
            val window = LoadingPopupWindow(context, root, msg, msg)
            window.showSavePopupWindow(resultId)
            // The close is posted to the main looper and runs 1500 ms later on the UI thread.
            Handler(Looper.getMainLooper()).postDelayed({ window.dismissSavePopupWindow() }, TOAST_DURATION)
        }

        /** Shows the spinner with [msg], fading in over [duration] ms. */
        fun showToastWithAnim(context: Context, root: ViewGroup, msg: String, duration: Long): LoadingPopupWindow {
            val window = LoadingPopupWindow(context, root, msg, msg)
            // Alpha is zero before the popup shows, so it first appears invisible; the animation
            // then raises alpha to 1 over duration ms.
            window.contentView.alpha = 0f
            window.showLoading(msg)
            window.contentView.animate().alpha(1f).setDuration(duration).start()
            return window
        }
    }
}
