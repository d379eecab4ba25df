/*
 * Keeps one hidden WebView that loads a local page on the configured port and runs gtag event
 * calls built from the caller's arguments inside it. init stores the context, id and port, then
 * replays any activity that called onGAResume too early. onGAResume adds the WebView as a 1x1
 * window on the given activity, moving it off the previously bound activity. Events sent while no
 * WebView exists are queued and flushed, up to ten at a time, on a later submission. destory
 * detaches and destroys the view and drops the activity references and the queue.
 */
package com.calsavik.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.ref.WeakReference

object GAManager {

    private var mApplicationContext: Context? = null
    private var mIsInit: Boolean = false
    private var mGaBindActivity: WeakReference<Activity>? = null
    private var mRestoreActivity: WeakReference<Activity>? = null
    private var mWeb:WeakReference<WebView>? = null

    private var mGAId: String = ""
    private var mGAPort: Int = 8900
    /**
     * Holds gtag statements submitted while mWeb held no view; submitGA(js) drains it newest
     * first.
     */
    private val mCachEvent = mutableListOf<String>()

    fun destory() {
        val view = mWeb?.get()
        view?.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        view?.clearHistory()
        view?.removeAllViews()
        // The view is only detached while it has a parent, through the window manager of the
        // activity it was added to.
        if (view?.parent != null) {
            mGaBindActivity?.get()?.window?.windowManager?.removeViewImmediate(view)
        }
        view?.destroy()
        mWeb?.clear()
        mWeb = null
        mGaBindActivity?.clear()
        mRestoreActivity?.clear()
        mCachEvent.clear()
    }


    /**
     *
     * @param gaId 打点id 如:UA-111111111-1
     * @param port 在网页上接收ga事件的端口 如:8080
     */
    fun init(app: Application, gaId: String, port: Int) {

        mApplicationContext = app.applicationContext

        mGAId = gaId

        mGAPort = port

        mIsInit = true

        // An activity that reached onGAResume before init is attached here on its own UI thread,
        // unless it is already finishing.
        if (null != mRestoreActivity) {
            val activity = mRestoreActivity?.get()
            if (null != activity && !activity.isFinishing) {
                activity.runOnUiThread {
                    onGAResume(activity)
                    mRestoreActivity?.clear()
                    mRestoreActivity = null
                }
            }
        }

    }

    /**
     * Creates the WebView lazily from the application context when the weak reference is empty or
     * collected; apart from a window it is added to, only mWeb refers to it, so it can be
     * recreated later.
     */
    fun getGaWeb(): WebView? {
        val cached = mWeb?.get()
        if (cached == null) {
            val web = WebView(mApplicationContext)
            mWeb = WeakReference(web)
            //支持网页嵌入 js 需要增加支持
            web.apply {
                settings?.apply {
                    javaScriptEnabled = true
                    javaScriptCanOpenWindowsAutomatically = false
                    layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                    // One private directory serves as both the geolocation database path and the
                    // app cache path.
                    val path = context!!.applicationContext.getDir("database_ga", Context.MODE_PRIVATE).path
                    setGeolocationDatabasePath(path)
                    domStorageEnabled = true
                    //开启地理位置定位功能
                    setGeolocationEnabled(true)
                    //设置缓存大小5M
                    setAppCacheMaxSize(5 * 1024 * 1024)
                    //设置缓存路径
                    setAppCachePath(path)
                    //开启应用缓存功能
                    setAppCacheEnabled(true)
                } ?: return null
                webViewClient = WebViewClient()
                webChromeClient = WebChromeClient()
                // Fully transparent, so the 1x1 window shows nothing.
                alpha = 0f
                loadUrl("http://localhost:$mGAPort/ga", mapOf(Pair("Id",mGAId)))
            }
            return web
        }
        return cached
    }

    @Synchronized
    fun onGAResume(activity: Activity) {
        try {
            // Before init the activity is only remembered, so init can attach the view later.
            if (!mIsInit) {
                mRestoreActivity = WeakReference(activity)
                return
            }
            mRestoreActivity?.clear()
            if (activity.isFinishing) {
                return
            }
            val view = getGaWeb() ?: return
            val window = activity.window ?: return

            // Already attached: to the same activity nothing changes; to another, it is removed
            // from that window first; if the old activity was collected, the method returns
            // without attaching.
            if (view.parent != null) {
                val oldActivity = mGaBindActivity?.get() ?: return
                if (oldActivity == activity) {
                    return
                } else {
                    val oldWindow = oldActivity.window ?: return
                    oldWindow.windowManager.removeViewImmediate(view)
                }
            }

            mGaBindActivity?.clear()
            mGaBindActivity = WeakReference(activity)

            val params = WindowManager.LayoutParams().apply {
                width = 1
                height = 1
                //不可获取焦点, 外部区域的触摸事件交给后面的窗口.
                flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

            }
            window.windowManager.addView(view, params)
        }catch (e:Exception){
            // Any exception, such as one from addView, is logged and swallowed.
            Log.e("GAManager","error -------  $e")
        }

    }



    @Synchronized
    fun submitGAScrreenView(screenName: String,appName:String = "指尖省钱安卓版") = submitGA(
        "gtag('event', 'screen_view', {'app_name' : '${escapeJs(appName)}','screen_name' : '${escapeJs(screenName)}'})"
    )

    @Synchronized
    fun submitGATimeComplete(name: String = "", value: Long, category: String) = submitGA(
        "gtag('event', 'timing_complete', {'name' : '${escapeJs(name)}','value' : $value,'event_category' : '${escapeJs(category)}'})"
    )

    /**
     * Generic event: operate becomes the gtag action, category and label go in the parameters, and
     * value is always 999.
     */
    @Synchronized
    private fun submitGA(category: String, operate: String, label: String = "") {
        val js = "gtag('event', '${escapeJs(operate)}', {'event_category' : '${escapeJs(category)}'," +
                "'event_label' : '${escapeJs(label)}'," +
                "'value':999})"
        Log.d("GAManager", js)
        submitGA(js)
    }

    // 转义参数中的特殊字符，避免破坏拼接出的 js 语句
    private fun escapeJs(value: String): String = value
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r")

    @Synchronized
    private fun submitGA(js: String) {
        val view = mWeb?.get()
        if (null == view) {
            mCachEvent.add(js)
            return
        }
        if (mCachEvent.isNotEmpty()) {
            val size = mCachEvent.size
            // With 15 cached entries, indices 14 down to 5 are sent and removed; 0 to 4 stay
            // queued for later calls.
            val start = if (size > 10) {
                size - 10
            } else 0
            for (index in size - 1 downTo start) {
                submitGaEvent(view, mCachEvent[index])
                mCachEvent.removeAt(index)
            }

        }
        // The new event is posted after the cached ones.
        submitGaEvent(view, js)
    }

    /**
     * Runs the statement via post on the view's thread: evaluateJavascript on KitKat and later, a
     * javascript: URL before that.
     */
    private fun submitGaEvent(web: WebView, js: String) {
        web.post {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                web.evaluateJavascript(js, null)
            } else {
                web.loadUrl("javascript:${js}")
            }
        }
    }

    /**
     * Collects category, action and label for one event; null or empty setter arguments leave the
     * previous value in place.
     */
    class Builder{

        private var mCategory:String = ""
        private var mAction:String = ""
        private var mLabel:String = ""

        fun setCategory(category: String?):Builder{
            if (category != null && category.isNotEmpty()){
                mCategory = category
            }
            return this
        }
        fun setAction(action: String?):Builder{
            if (action != null && action.isNotEmpty()){
                mAction = action
            }
            return this
        }
        fun setLabel(label:String?):Builder{
            if (label != null && label.isNotEmpty()){
                mLabel = label
            }
            return this
        }
        /**
         * Without a category nothing is sent; with a category but no action, a fixed placeholder
         * action is used and the label is dropped.
         */
        fun submit(){
            Log.d("GAManager:","mCategory:$mCategory,mAction$mAction,mLabel$mLabel")
            if (mCategory.isNotEmpty() && mAction.isEmpty()){
                GAManager.submitGA(mCategory,"空")
            }
            if (mCategory.isNotEmpty() && mAction.isNotEmpty()){
                GAManager.submitGA(mCategory,mAction,mLabel)
            }
        }
    }


}
