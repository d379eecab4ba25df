package com.zendarel.sharkbrowser.module.browser

import android.content.Context
import com.zendarel.sharkbrowser.R
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the same presenter state: open and closed tabs, selected index, last removed tab and next
 * id.
 */
class BrowserTabStackAlt(context: Context, tabEventListener: BrowserTabController?, mBrowserController: SharkBrowserController) : BrowserTabPresenter(context, tabEventListener, mBrowserController) {

    private val tabIds = CopyOnWriteArrayList<Int>()

    private var nextTabId = 1L
    override fun setNextId(mnextId: Long) {
        nextTabId = mnextId
    }


    /**
     * Both lists take the max_tab_count resource as initial capacity only. Nothing here caps their
     * size.
     */
    private val mMaxTabs: Int = context!!.resources.getInteger(
        R.integer.max_tab_count)

    private val tabs: ArrayList<BrowserTab> = ArrayList(mMaxTabs)

    private val closedTabs: ArrayList<BrowserTab> = ArrayList(mMaxTabs)

    /**
     * Starts at -1, meaning nothing is selected before setCurrentPosition.
     */
    private var selectedIndex: Int = -1

    override fun setCurrentPosition(mCurrentPosition: Int) {
        selectedIndex = mCurrentPosition
    }

    /**
     * This field is what the last-removed-tab accessors read and write.
     */
    private var selectedTab: BrowserTab? = null

    override fun setLastRemovedTab(mLastRemovedTab: BrowserTab?) {
        selectedTab = mLastRemovedTab
    }


    /**
     * The list itself is returned, not a copy, so edits show up here.
     */
    override fun getMBrowserTabQueue(): ArrayList<BrowserTab> {
        return closedTabs
    }

    override fun getMBrowserTabs(): ArrayList<BrowserTab> {
        return tabs
    }

    override fun getMCurrentPosition(): Int {
        return selectedIndex
    }

    override fun getMLastRemovedTab(): BrowserTab? {
        return selectedTab
    }

    override fun getMMaxTabs(): Int {
        return mMaxTabs
    }

    override fun getMNextId(): Long {
        return nextTabId
    }

    override fun getOnThumbnailUpdatedListener(): BrowserTabPresenter.OnThumbnailUpdatedListener? {
        return mListener
    }

    private var mListener: BrowserTabPresenter.OnThumbnailUpdatedListener? = null

    override fun setOnThumbnailUpdatedListener(mOnThumbnailUpdatedListener: BrowserTabPresenter.OnThumbnailUpdatedListener?) {
        mListener = mOnThumbnailUpdatedListener
        for (BrowserTab in getMBrowserTabs()) {

        }
    }

}
