/*
 * Keeps an ordered list of browser tabs and tracks which one is current through an index that
 * subclasses store. Two lists work together: mBrowserTabs holds the tabs in display order, and
 * mBrowserTabQueue holds them in order of selection, with setCurrentTab moving the newly selected
 * tab to its end. freeMemory reads that queue to destroy the older half of the non-current tabs.
 * Removing a tab re-derives the current index from the tab object rather than the old index, and
 * keeps the removed tab so it can be restored. Tab ids are written to and read from a Bundle under
 * fixed keys.
 */
package com.zendarel.sharkbrowser.module.browser

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import com.zendarel.sharkbrowser.data.WebData
import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import java.util.ArrayList
import java.util.Vector
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The controller may be null. Notification calls then do nothing, but createNewTab and
 * createNewWebView assert it is non-null with !!.
 */
abstract class BrowserTabPresenter(
    context: Context,
    private val controller: BrowserTabController?,
    private val browserController: SharkBrowserController
) {
    private val tag = "BrowserTabContract"

    /**
     * True only while the tab count is below mMaxTabs, so a limit of 10 with 10 open tabs gives
     * false. createNewTab does not check this itself, so callers must.
     */
    fun canCreateNewTab(): Boolean {
        return mMaxTabs > mBrowserTabs.size
    }

    /**
     * Returns the backing list itself, typed read-only, so callers see later changes to it.
     */
    val browserTabs: List<BrowserTab>
        get() = mBrowserTabs

    /**
     * Gives null for any out-of-range index, including the -1 used to mean "no current tab", which
     * is how currentBrowserTab becomes null.
     */
    fun getTab(position: Int): BrowserTab? {
        return if (position < 0 || position >= mBrowserTabs.size) null else mBrowserTabs[position]
    }

    fun removeTab(index: Int): Boolean {
        Log.e(tag, "removeTab :: index =:$index,getTabCount() =:$tabCount")
        // When there are no tabs, 0..-1 is an empty range, so every index returns false.
        if (index in 0..tabCount - 1) {
            val tab: BrowserTab? = mBrowserTabs[index]
            return removeTab(tab)
        }
        return false
    }

    val tabCount: Int
        get() = mBrowserTabs.size

    fun getTabPosition(browserTab: BrowserTab?): Int {
        return if (browserTab == null) -1 else mBrowserTabs.indexOf(browserTab)
    }

    /**
     * Destroys the tab's content only if it has a KingWeb. If the tab is current, force re-runs
     * setCurrentTab so putInForeground is called again even though the selection does not change.
     */
    fun recreateWebView(t: BrowserTab) {
        t.getKingWeb()?.let {
            t.destroy()
        }
        if (currentBrowserTab == t) {
            setCurrentTab(t, true)
        }
    }

    /**
     * The removed tab is not destroyed here. It becomes mLastRemovedTab, and whichever tab was
     * kept before it is destroyed.
     */
    fun removeTab(tab: BrowserTab?): Boolean {
        if (tab == null) {
            return false
        }
        saveLastRemvoeTab(tab)
        val currentTab = currentBrowserTab
        // The current tab is captured before this line because it is looked up by index, and the
        // removal shifts indexes.
        mBrowserTabs.remove(tab)
        if (currentTab == tab) {
            tab.putInBackground()
            // Setting -1 first means setCurrentTab finds no current tab and will not background
            // whatever tab now sits at the old index. The last tab in display order is then
            // selected, and if the list is now empty the position stays -1.
            mCurrentPosition = -1
            setCurrentTab(getTab(mBrowserTabs.size - 1))
        } else {
            // The current index is re-derived from the tab object. For example, with [A,B,C], C
            // current at 2 and A removed, C's index becomes 1.
            mCurrentPosition = getTabPosition(currentTab)
            Log.e(
                tag,
                "removeTab mCurrentTab =:$mCurrentPosition,getTabCount() =:$tabCount"
            )
            if (mCurrentPosition >= tabCount) {
                mCurrentPosition = mCurrentPosition - 1
            }
        }
        // Dropping the tab from the queue keeps freeMemory and getLeastUsedTab from picking it.
        mBrowserTabQueue.remove(tab)
        controller?.onTabCountChanged()
        return true
    }

    // 1-based positions of the tabs freed by freeMemory()
    private val freeTabIndex = CopyOnWriteArrayList<Int>()

    /**
     * The candidate tabs stay in both lists; only their content is destroyed. Each tab's 1-based
     * display position is recorded before that tab is destroyed.
     */
    fun freeMemory() {
        if (tabCount == 0) {
            return
        }
        val tabs = getHalfLeastUsedTabs(currentBrowserTab)
        freeTabIndex.clear()
        var tab: BrowserTab
        if (tabs.size > 0) {
            Log.w(tag, "Free " + tabs.size + " tabs in the browser")
            for (n in tabs.indices) {
                tab = tabs[n]
                freeTabIndex.add(getTabPosition(tab) + 1)
                tab.destroy()
            }
        }
        Log.w(tag, "Free WebView's unused memory and cache")
        currentWebView
    }

    /**
     * The count includes the current tab, but only the other tabs are collected, in queue order,
     * which puts the least recently selected first. Example: queue [A,B,C,D,E] with E current
     * gives a count of 5 and half = 2, so A,B,C,D are trimmed to A,B.
     */
    private fun getHalfLeastUsedTabs(current: BrowserTab?): Vector<BrowserTab> {
        val tabs = Vector<BrowserTab>()
        if (tabCount == 1 || current == null) {
            return tabs
        }
        if (mBrowserTabQueue.size == 0) {
            return tabs
        }
        var tabCount = 0
        for (tab in mBrowserTabQueue) {
            if (tab == null) {
                continue
            }
            ++tabCount
            if (tab != current) {
                tabs.add(tab)
            }
        }
        val half = tabCount / 2
        if (tabs.size > half) { //按照 half设定大小
            tabs.setSize(half)
        }
        return tabs
    }

    /**
     * Returns every non-current tab in queue order, with the same early returns as the half
     * variant.
     */
    private fun getLessUsedTabs(current: BrowserTab?): Vector<BrowserTab> {
        val tabs = Vector<BrowserTab>()
        if (tabCount == 1 || current == null) {
            return tabs
        }
        if (mBrowserTabQueue.size == 0) {
            return tabs
        }
        for (tab in mBrowserTabQueue) {
            if (tab == null) {
                continue
            }
            if (tab != current) {
                tabs.add(tab)
            }
        }
        return tabs
    }

    /**
     * Returns the earliest-selected tab that still has a KingWeb and is not current. It gives null
     * when there is only one tab or no current tab.
     */
    fun getLeastUsedTab(current: BrowserTab?): BrowserTab? {
        if (tabCount == 1 || current == null) {
            return null
        }
        if (mBrowserTabQueue.size == 0) {
            return null
        }
        for (tab in mBrowserTabQueue) {
            if (tab.getKingWeb() == null) {
                continue
            }
            if (tab != current) {
                return tab
            }
        }
        return null
    }

    val currentBrowserTab: BrowserTab?
        get() = getTab(mCurrentPosition)

    val currentPosition: Int
        get() = mCurrentPosition

    val lastRemovedTab: BrowserTab?
        get() = mLastRemovedTab

    /**
     * Only one removed tab is kept. Removing the same tab again changes nothing, while a different
     * tab causes the previously kept one to be destroyed.
     */
    private fun saveLastRemvoeTab(browserTab: BrowserTab) {
        if (mLastRemovedTab == browserTab) {
            return
        }
        if (mLastRemovedTab != null) {
            mLastRemovedTab?.destroy()
        }
        mLastRemovedTab = browserTab
    }

    val currentWebView: KingWeb?
        get() {
            val tab = getTab(mCurrentPosition)
            return tab?.getKingWeb()
        }

    /**
     * Unlike removeTab(tab), this does not touch mLastRemovedTab and destroys the tab at once.
     * When the current tab is removed, the index points at the new last tab, but that tab is not
     * foregrounded or moved in the queue.
     */
    fun removeTabAndDestory(index: Int): Boolean {
        Log.e(tag, "removeTab :: index =:$index,getTabCount() =:$tabCount")
        if (index !in 0..tabCount - 1) return false
        val tab: BrowserTab = mBrowserTabs.get(index)
        val currentTab: BrowserTab? = currentBrowserTab
        mBrowserTabs.remove(tab)
        if (currentTab == tab) {
            tab.putInBackground()
            mCurrentPosition = if (!mBrowserTabs.isEmpty()) mBrowserTabs.size - 1 else -1
        } else {
            mCurrentPosition = getTabPosition(currentTab)
            if (mCurrentPosition >= tabCount) {
                mCurrentPosition = mCurrentPosition - 1
            }
        }
        mBrowserTabQueue.remove(tab)
        tab.destroy()
        controller?.onTabCountChanged()
        return true
    }

    fun setCurrentTab(newBrowserTab: BrowserTab?): Boolean {
        return setCurrentTab(newBrowserTab, false)
    }

    /**
     * force skips the "already current" shortcut. Moving the tab to the end of the queue marks it
     * as most recent, so queue [A,B,C] with A selected becomes [B,C,A]. The position comes from
     * the display list, so a tab missing from it gets -1. A null tab leaves the old tab
     * backgrounded and the position at -1, and returns false.
     */
    private fun setCurrentTab(newBrowserTab: BrowserTab?, force: Boolean): Boolean {
        val current = getTab(mCurrentPosition)
        if (current == newBrowserTab && !force) {
            return true
        }
        if (current != null) {
            current.putInBackground()
            mCurrentPosition = -1
        }
        if (newBrowserTab == null) {
            return false
        }
        val pos = mBrowserTabQueue.indexOf(newBrowserTab)
        if (pos != -1) {
            mBrowserTabQueue.removeAt(pos)
        }
        mBrowserTabQueue.add(newBrowserTab)
        mCurrentPosition = mBrowserTabs.indexOf(newBrowserTab)
        newBrowserTab.putInForeground()
        return true
    }

    /**
     * The tab is built with the current tab as its last argument and appended to the display list
     * only. It is not selected, not queued, and no onTabCountChanged is sent, unlike addNewTab.
     */
    @JvmOverloads
    fun createNewTab(params: WebData? = null): BrowserTab {
        val tab = BrowserTab(controller!!, browserController, params, currentBrowserTab)
        mBrowserTabs.add(tab)
        return tab
    }

    /**
     * 把Tab移到列表末尾, 当前Tab总在最后
     */
    fun moveTabToEnd(tab: BrowserTab?) {
        // The current tab is captured before the move because its index can shift. For example,
        // with [A,B,C] and current A, moving A gives [B,C,A] and the position becomes 2.
        val current = currentBrowserTab
        if (tab == null || !mBrowserTabs.remove(tab)) {
            return
        }
        mBrowserTabs.add(tab)
        mCurrentPosition = getTabPosition(current)
    }

    /**
     * 恢复最近关闭的Tab
     */
    fun restoreTab(tab: BrowserTab) {
        // A tab already present is left alone. Otherwise it is appended at the end without being
        // selected.
        if (!mBrowserTabs.contains(tab)) {
            addNewTab(tab)
        }
    }

    /**
     * 刷新所有Tab的截图
     */
    fun updateTabSnapshots() {
        updateTabs()
    }

    fun addNewTab(tab: BrowserTab) {
        mBrowserTabs.add(tab)
        controller?.onTabCountChanged()
    }

    /**
     * Runs over a copied list, so the loop is unaffected if mBrowserTabs changes during the calls.
     */
    fun changeBoxBg() {
        val tabs = ArrayList<BrowserTab>()
        for (index in mBrowserTabs.indices) {
            tabs.add(mBrowserTabs[index])
        }
        for (tab in tabs) {
            val w: KingWeb? = tab.getKingWeb()
            if (w != null) {
                w.changeBoxBg()
            }
        }
    }

    fun saveState(outState: Bundle) {
        val s = tabCount
        if (s == 0) {
            return
        }
        // Ids are stored in display order.
        val ls = LongArray(s) { mBrowserTabs[it].id }
        // Nothing is written into an empty Bundle. When the data is written, the current id is -1
        // if no tab is current.
        if (!outState.isEmpty) {
            outState.putLongArray(positionsKey, ls)
            val tab = currentBrowserTab
            val currentTabId = if (tab != null) tab.id else -1
            outState.putLong(currentKey, currentTabId)
        }
    }

    /**
     * Only moves the index; there is no background or foreground call and no queue update. A tab
     * not in the list gives -1.
     */
    fun setActiveTab(browserTab: BrowserTab?) {
        mCurrentPosition = mBrowserTabs.indexOf(browserTab)
    }

    protected abstract var mCurrentPosition: Int

    fun clearTabs() {
        // mCurrentPosition is left unchanged. Once the list is empty, getTab's range check makes
        // currentBrowserTab null.
        mBrowserTabs.map { it -> it.destroy() }
        mBrowserTabs.clear()
        mBrowserTabQueue.clear()
    }

    fun destroy() {
        mCurrentPosition = -1
        // A removed tab that was restored into the list is skipped here, because the loop below
        // destroys it.
        mLastRemovedTab?.let { if (!mBrowserTabs.contains(it)) it.destroy() }
        mLastRemovedTab = null
        for (tab in mBrowserTabs) {
            tab.destroy()
        }
        mBrowserTabs.clear()
        mBrowserTabQueue.clear()
        controller?.onTabCountChanged()
    }

    /**
     * Returns the id of the tab whose state can be restored, or -1.
     */
    fun canRestoreState(inState: Bundle?, restoreIncognitoTabs: Boolean): Long {
        if (inState == null) {
            return -1
        }
        val longArray = inState.getLongArray(positionsKey) ?: return -1
        val currentId = inState.getLong(currentKey)
        // When restoreIncognitoTabs is true, the stored current id is returned without checking
        // its state. Bundle.getLong returns 0 when the key is missing.
        if (restoreIncognitoTabs || hasState(currentId, inState)) {
            return currentId
        }
        // Otherwise the first id, in saved order, that has a non-empty state bundle wins.
        for (id in longArray) if (hasState(id, inState)) return id
        return -1
    }

    private fun hasState(id: Long, bundle: Bundle?): Boolean {
        if (id == -1L) {
            return false
        }
        // Per-tab state is keyed by the id's decimal string, so id 42 uses "42". Callers must pass
        // a non-null bundle.
        val state = bundle!!.getBundle(java.lang.Long.toString(id))
        return state != null && !state.isEmpty
    }

    fun restoreState(inState: Bundle, currentId: Long, restoreIncognitoTabs: Boolean, restoreAll: Boolean) {
        if (currentId == -1L) return
        val longArray = inState.getLongArray(positionsKey)
        var currentTabId = -Long.MAX_VALUE
        for (id in longArray!!) {
            if (id > currentTabId) {
                currentTabId = id
            }
            val key = java.lang.Long.toString(id)
            val savedState = inState.getBundle(key)
            if (savedState == null || savedState.isEmpty) {
                continue
            }
        }

        // If no tab is current afterward but tabs exist, the first tab in display order is
        // selected.
        if (mCurrentPosition == -1 && tabCount > 0) {
            setCurrentTab(getTab(0))
        }
    }

    fun getTabFromView(view: KingWeb): BrowserTab? {
        for (tab in mBrowserTabs) {
            if (tab.getKingWeb() == view) {
                return tab
            }
        }
        return null
    }

    /**
     * Only exact string equality with either the current or the original URL counts as a match.
     */
    private fun tabMatchesUrl(tab: BrowserTab, url: String): Boolean {
        return url == tab.currentUrl || url == tab.originalUrl
    }

    fun findTabWithUrl(url: String?): BrowserTab? {
        if (url == null) {
            return null
        }
        // Check current tab first.
        val currentTab = currentBrowserTab
        // The current tab is checked first, so it wins when several tabs share the URL.
        if (currentTab != null && tabMatchesUrl(currentTab, url)) {
            return currentTab
        }
        // Check the rest of the tabs.
        for (tab in mBrowserTabs) {
            if (tabMatchesUrl(tab, url)) {
                return tab
            }
        }
        return null
    }

    val visibleWebviewNums: Int
        get() {
            // Counts every entry of the display list, whether or not its tab has a KingWeb.
            var nums = if (mBrowserTabs.size == 0) 0 else 0
            for (tab in mBrowserTabs) {
                if (tab != null) {
                    nums++
                }
            }
            return nums
        }

    fun resetLastRemoveTad() {
        // Drops the reference without destroying the tab, so later removals or destroy() will not
        // destroy it.
        mLastRemovedTab = null
    }

    fun stopAllLoading() {
        val size = mBrowserTabs.size
        for (i in 0 until size) {
            val tab = mBrowserTabs[i]
            val webview = tab.getKingWeb()
            // Tabs without a KingWeb or underlying web view are skipped.
            webview?.curWebView?.stopLoading()
        }
    }

    fun updateTabs() {
        val size = mBrowserTabs.size
        for (i in 0 until size) {
            mBrowserTabs[i].updateThumbnail()
        }
    }

    fun pauseOtherTab() {
        val size = mBrowserTabs.size
        val browserTabs =
            ArrayList<BrowserTab>()
        for (i in 0 until size) {
            browserTabs.add(mBrowserTabs[i])
        }
        for (tab in browserTabs) {
            // currentBrowserTab is read again on each pass, and every other tab in a copied
            // snapshot is paused.
            if (tab != currentBrowserTab) {
                tab.pause()
            }
        }
    }

    interface OnThumbnailUpdatedListener {
        fun onThumbnailUpdated(tab: BrowserTab)
    }

    /**
     * Holds at most one closed tab for restoring; it may be null.
     */
    protected abstract var mLastRemovedTab: BrowserTab?

    protected abstract val mBrowserTabQueue: ArrayList<BrowserTab>

    /**
     * The display-ordered list that mCurrentPosition indexes into.
     */
    protected abstract val mBrowserTabs: ArrayList<BrowserTab>

    protected abstract val mMaxTabs: Int
    protected abstract var mNextId: Long

    private var mOnThumbnailUpdatedListener: OnThumbnailUpdatedListener? = null

    abstract var onThumbnailUpdatedListener: OnThumbnailUpdatedListener?

    @get:Synchronized
    val nextId: Long
        get() {
            // The getter is synchronized, so concurrent callers get distinct ids. It returns the
            // current value and then increments it: with mNextId at 5, it returns 5 and leaves 6.
            val next_id = mNextId
            mNextId = next_id + 1
            return next_id
        }

    private fun createNewWebView(): WebView {
        return controller!!.webViewFactory.getWebView()
    }

    companion object Companion {
        /**
         * Keys used by saveState and read back by canRestoreState and restoreState.
         */
        private const val positionsKey = "positions"
        private const val currentKey = "current"
    }
}
