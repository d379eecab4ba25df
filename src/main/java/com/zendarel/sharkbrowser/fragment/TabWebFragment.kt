/*
 * Shows one browser tab's page in a WebView that loads only when the tab first becomes visible to
 * the user. onViewCreated builds a fresh NestedWebView, a placeholder list and a loading view.
 * setUserVisibleHint then swaps one of these into webBox, and TabWebViewClient puts the WebView
 * itself in place once a page finishes. Link taps on a loaded page are not followed in place but
 * passed to the WebClickListener, so the owner decides where the URL opens.
 */
package com.zendarel.sharkbrowser.fragment

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.fragment.base.BaseTabFragment
import com.zendarel.sharkbrowser.widget.NestedWebView
import kotlinx.android.synthetic.main.fragment_web.*

class TabWebFragment : BaseTabFragment() {
    companion object {
        /**
         * Stores url and listener directly on the new instance, not in a Bundle of fragment
         * arguments.
         */
        fun newInstance(url: String, listener: WebClickListener): TabWebFragment {
            val result = TabWebFragment()
            result.url = url
            result.listener = listener
            return result
        }
    }

    interface WebClickListener {
        fun onUrlClick(url: String)
    }

    // Cached root layout, returned again on later onCreateView calls instead of inflating a new
    // tree.
    private var view: View? = null
    private var webView: NestedWebView? = null
    var url: String? = null
    // True once loadUrl has run for url on the current WebView; onViewCreated resets it whenever a
    // new WebView replaces the old one.
    private var urlLoaded = false
    // True between onPageStarted and onPageFinished; while set, URL requests are left to the
    // WebView instead of going to listener.
    private var isPageLoading = false
    private var emptyView: View? = null
    private var loadingView: View? = null
    private var listener: WebClickListener? = null

    // Placeholder list shown while the tab is not visible
    private fun generateEmptyView(): View {
        val llLayout = LinearLayout(requireContext())
        llLayout.orientation = LinearLayout.VERTICAL
        // Fifteen placeholder images, each full width with 15 dp margins on every side, stacked
        // vertically.
        for (i in 1..15) {
            val imageView = ImageView(requireContext())
            imageView.setImageResource(R.drawable.icon_list_placeholder)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            val padding = requireContext().dpToPx(15)
            layoutParams.setMargins(padding, padding, padding, padding)
            imageView.layoutParams = layoutParams
            llLayout.addView(imageView)
        }
        llLayout.tag = "emptyView"
        llLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return llLayout
    }

    override fun showFullScreen(showFullScreen: Boolean) {
        webView?.apply {
            setNeedNestedScroll(!showFullScreen)
            isNestedScrollingEnabled = showFullScreen
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuse the inflated layout and detach it from its previous parent
        if (view == null) {
            // Inflated without a parent so the same view can later be attached to whichever
            // container the fragment is given.
            view = inflater.inflate(R.layout.fragment_web, null)
        }
        (view?.parent as? ViewGroup)?.removeView(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (webView?.parent as? ViewGroup)?.removeView(webView)
        webView?.destroy()
        webView = NestedWebView(requireContext())
        urlLoaded = false
        webView?.settings?.apply {
            javaScriptEnabled = true// 支持js
            allowFileAccess = true
            setSupportZoom(false)
            builtInZoomControls = true
            javaScriptCanOpenWindowsAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            domStorageEnabled = true
            databaseEnabled = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode =
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        }
        // The client reports link taps to listener and attaches the WebView to webBox when a page
        // finishes.
        webView?.webViewClient = TabWebViewClient()

        emptyView = generateEmptyView()
        loadingView =
            LayoutInflater.from(requireContext()).inflate(R.layout.view_loading_common, null)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // On the first visible call it starts loading and shows the loading view until
        // onPageFinished adds the WebView; on later calls the WebView is shown straight away.
        if (isVisibleToUser) {
            webView?.apply {
                // Clears the placeholder or any earlier child before the new content is added.
                webBox?.removeAllViews()
                if (!urlLoaded) {
                    loadUrl(this@TabWebFragment.url)
                    urlLoaded = true
                    webBox?.addView(loadingView)
                } else {
                    webBox?.addView(this)
                }
            }
        } else {
            // While hidden, the WebView is taken out of webBox but stays referenced by the webView
            // field, and the placeholder list is shown instead.
            webBox?.removeAllViews()
            webBox?.addView(emptyView)
        }
    }

    override fun windowPause() {
    }

    private inner class TabWebViewClient : WebViewClient() {
        override fun onPageFinished(webView: WebView?, url: String?) {
            super.onPageFinished(webView, url)
            isPageLoading = false
            // Checked so a WebView that is already a child is not added a second time, since
            // addView throws for a view that already has a parent.
            if (webBox?.indexOfChild(this@TabWebFragment.webView) == -1) {
                webBox?.addView(this@TabWebFragment.webView)
            }
        }

        override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(webView, url, favicon)
            isPageLoading = true
        }

        /**
         * Returning false lets the WebView load the URL itself; returning true cancels it and
         * hands the URL to listener, so a link tapped on a finished page opens through the owner.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request!!.url.toString()
            if (isPageLoading) {
                return false
            }
            listener?.onUrlClick(url)
            return true
        }

        /**
         * Older string-based form of the same callback with the same rule: load in place during a
         * page load, otherwise pass the URL to listener.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (isPageLoading) {
                return false
            } else {
                listener?.onUrlClick(url!!)
                return true
            }
        }
    }
}
