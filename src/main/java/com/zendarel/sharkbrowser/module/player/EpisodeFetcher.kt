package com.zendarel.sharkbrowser.module.player

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import net.telsario.videosdk.player.PlayerStateListener

/**
 * Opens a subscribed episode page off-screen and reads the address of the newest episode it links
 * to: the link labelled with the highest episode number ("12", "第12集"). The callback runs once,
 * with "" when the page has no such link.
 */
@SuppressLint("SetJavaScriptEnabled")
class EpisodeFetcher(context: Context, url: String?, private val callback: (String) -> Unit) {

    private val webView = WebView(context)
    private var done = false

    init {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, loadedUrl: String?) {
                if (done) return
                done = true
                view.evaluateJavascript(LAST_EPISODE_JS, LastEpisodeCallback(PlayerStateListener.OnGetLastEpisode {
                    webView.destroy()
                    callback(it)
                }))
            }
        }
        if (url.isNullOrEmpty()) {
            webView.destroy()
            callback("")
        } else webView.loadUrl(url)
    }

    companion object {
        private const val LAST_EPISODE_JS = "(function(){var a=document.getElementsByTagName('a'),best=null,max=-1;" +
            "for(var i=0;i<a.length;i++){var m=(a[i].textContent||'').match(/^\\s*(?:第\\s*)?(\\d{1,4})\\s*(?:集|话|期)?\\s*$/);" +
            "if(m&&a[i].href&&parseInt(m[1])>max){max=parseInt(m[1]);best=a[i].href;}}return best;})()"
    }
}
