package com.zendarel.sharkbrowser.module.webwidget

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.module.browser.BrowserHelper

/**
 * Runs the page menu actions on the active tab. [extra] is the image address of a long-pressed
 * image, empty for a link; [host] is the page the press happened on.
 */
class KingWebMenuImpl @JvmOverloads constructor(
    private val activity: Activity, private val url: String?, private val extra: String? = "",
    private val host: String? = null, pointX: Float = 0f, pointY: Float = 0f
) : KingWebMenu {

    private val browser get() = activity as? BrowserActivity

    private val kingWeb get() = browser?.mTabManager?.getActiveTab()?.getKingWeb()

    /** The image address when an image was pressed, otherwise the link. */
    private val target get() = if (extra.isNullOrEmpty()) url else extra

    override fun share() {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        activity.startActivity(Intent.createChooser(intent, null))
    }

    override fun refresh() {
        kingWeb?.reloadPage()
    }

    override fun toFront() {
        kingWeb?.goForward()
    }

    override fun toBack() {
        kingWeb?.goBack()
    }

    override fun switchNightMode() {
        browser?.setNightMode(!BrowserHelper.isNightMode())
    }

    override fun openHistory() {
        browser?.mBrowserImpl?.toCollectAndHistoryActivity()
    }

    override fun showMore() {
        browser?.showBottonMenu()
    }

    override fun openInNewTab() {
        target?.let { browser?.mTabManager?.onOpenNewTab(it) }
    }

    override fun copyLink() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(host, target))
    }

    override fun download() {
        target?.let { browser?.mBrowserImpl?.toDownload(it, "", false) }
    }

    override fun openInBackground() {
        target?.let { browser?.mSharkBrowser?.openInBackground(it) }
    }

    /** The pressed image goes to the download list under its own file type. */
    override fun saveImage() {
        extra?.takeIf { it.isNotEmpty() }?.let { browser?.mBrowserImpl?.toDownload(it, it.substringBefore('?').substringBefore('#').substringAfter("://").substringAfter('/', "").substringAfterLast('/').substringAfterLast('.', "jpg"), false) }
    }
}
