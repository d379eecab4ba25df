/*
 * Shows one web page in a WebView, taking its address and heading from the "url" and "title"
 * extras. initWebview must run before the load in onCreate so that settings, clients, cookie
 * policy and download handling already apply to the first page. H5WebViewClient shows the progress
 * bar when a page starts and hides it when it finishes, and it keeps every navigation inside the
 * WebView. H5WebChromeClient feeds the load percentage into the bar and asks the user before a
 * site gets location access. Downloads are handed to whatever app handles ACTION_VIEW for the
 * link.
 */
package com.zendarel.sharkbrowser.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.widget.AnimatedProgressBar
import com.calsavik.ext.logTagged

class H5Activity:AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_h5)
        initWebview()
        intent?.extras?.let {
            // Missing keys fall back to empty strings. With no extras at all, nothing loads and
            // the title keeps its layout text.
            val url = it.getString("url", "")
            val title = it.getString("title", "")
            findViewById<TextView>(R.id.tv_title).setText(title)
            findViewById<WebView>(R.id.h5WebView)?.loadUrl(url)
        }
    }


    private fun initWebview(){

        val mWebSettings = findViewById<WebView>(R.id.h5WebView).settings
        // getDir creates the private directory if needed; its path is used only as the geolocation
        // database location.
        val appCacheDir = getDir("database", Context.MODE_PRIVATE)
        val appCachePath = appCacheDir.path
        mWebSettings.javaScriptEnabled = true//设置wenView可以执行javascript脚本
        mWebSettings.allowFileAccess = true//告诉WebView启用和禁用文件访问
        mWebSettings.setSupportZoom(false)//不支持缩放
        mWebSettings.builtInZoomControls = true
        mWebSettings.javaScriptCanOpenWindowsAutomatically = true
        mWebSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        // Makes the page's viewport meta tag decide the layout width instead of the screen width.
        mWebSettings.useWideViewPort = true
        mWebSettings.cacheMode = WebSettings.LOAD_DEFAULT

        mWebSettings.domStorageEnabled = true
        mWebSettings.databaseEnabled = true
        mWebSettings.setGeolocationEnabled(true)
        mWebSettings.setGeolocationDatabasePath(appCachePath)
        // 允许混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        mWebSettings.userAgentString = "";


        findViewById<WebView>(R.id.h5WebView).webViewClient = H5WebViewClient()
        findViewById<WebView>(R.id.h5WebView).webChromeClient = H5WebChromeClient()
        //支持第三方cookie
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the WebView rejects third-party cookies unless they are enabled
            // per view like this.
            CookieManager.getInstance().setAcceptThirdPartyCookies(findViewById<WebView>(R.id.h5WebView),true)
        }


        // JavaScript timers are shared by every WebView in the process, so this also resumes
        // timers paused from another screen.
        findViewById<WebView>(R.id.h5WebView).resumeTimers()




        // Only s, the download URL, is used; the other listener arguments are ignored.
        findViewById<WebView>(R.id.h5WebView).setDownloadListener(DownloadListener { s, s1, s2, s3, l ->
            val uri = Uri.parse(s)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                logTagged("H5Activity","no app to view download:$s")
            }
        })
        findViewById<View>(R.id.btnReturn).setOnClickListener {
            finish()
        }

    }





    private inner class H5WebViewClient : WebViewClient(){

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            findViewById<AnimatedProgressBar>(R.id.h5ProgressBar).visibility=View.VISIBLE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            findViewById<AnimatedProgressBar>(R.id.h5ProgressBar).visibility=View.GONE
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Returning false lets the WebView load the link itself; both overloads are overridden
            // because older platforms call the String version and newer ones the request version.
            return false
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return false
        }
    }
    private inner class H5WebChromeClient : WebChromeClient(){
        /**
         * Called repeatedly as the page loads, with values from 0 to 100.
         */
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            logTagged("H5Activity","url:${view?.url}")
            findViewById<AnimatedProgressBar>(R.id.h5ProgressBar).setProgress(newProgress)
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback?
        ) {
            // A dialog cannot be shown on a finishing activity, so the request is refused at once.
            if (isFinishing) {
                // The last argument false means the answer is not remembered, so the prompt
                // appears again on the next request.
                callback?.invoke(origin, false, false)
                return
            }
            AlertDialog.Builder(this@H5Activity)
                .setMessage("${origin ?: ""} 请求获取您的位置信息")
                .setPositiveButton("允许") { _, _ -> callback?.invoke(origin, true, false) }
                .setNegativeButton("拒绝") { _, _ -> callback?.invoke(origin, false, false) }
                .setOnCancelListener { callback?.invoke(origin, false, false) }
                .show()
        }

    }
}
