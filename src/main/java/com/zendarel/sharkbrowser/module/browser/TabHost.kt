/*
 * Lets a host supply its root layout and show, hide or refresh tabs.
 */
package com.zendarel.sharkbrowser.module.browser

import android.view.ViewGroup

interface TabHost {
    fun getRootLayoutView(): ViewGroup

    fun showTabManager()

    fun hideTabManager()

    fun refreshTabs()
}
