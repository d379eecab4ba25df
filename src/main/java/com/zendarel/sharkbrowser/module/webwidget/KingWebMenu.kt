package com.zendarel.sharkbrowser.module.webwidget

/**
 * Actions of the page menus: the page's more-actions menu and the long-press menu of a link or
 * image.
 */
interface KingWebMenu {
    fun share()
    fun refresh()
    fun toFront()
    fun toBack()
    fun switchNightMode()
    fun openHistory()
    fun showMore()
    fun openInNewTab()
    fun copyLink()
    fun download()
    fun openInBackground()
    fun saveImage()
}
