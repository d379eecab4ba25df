package com.zendarel.sharkbrowser.module.browser;

import com.zendarel.sharkbrowser.module.webwidget.WebTabHelper;

/**
 * Receives tab lifecycle events, each one naming the affected BrowserTab except clear-all, on top
 * of WebTabHelper's methods.
 */
public interface TabEventListener extends WebTabHelper {

    void onClearAll();

    void onTabMoved(BrowserTab tab);

    void onTabClosed(BrowserTab tab);

    void onTabOpened(BrowserTab tab);

    void onTabSelected(BrowserTab tab);

    void onTabUpdated(BrowserTab tab);

}
