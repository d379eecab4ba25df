/*
 * Lets a view hand out the WebView it is bound to.
 */
package com.zendarel.sharkbrowser.module.webwidget;

import android.webkit.WebView;

public interface WebViewProvider {
    /**
     * 获取与视图绑定的WebView对象，以操作WebView相关功能
     */
    WebView getWebView();
}
