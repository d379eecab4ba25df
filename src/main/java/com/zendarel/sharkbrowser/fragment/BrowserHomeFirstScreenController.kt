package com.zendarel.sharkbrowser.fragment

/**
 * What the news-feed first screen offers to the pages it hosts: the selected news tab and
 * collapsing its header.
 */
interface BrowserHomeFirstScreenController {
    fun getTabPosition(): Int
    fun collapseAppBar()
}
