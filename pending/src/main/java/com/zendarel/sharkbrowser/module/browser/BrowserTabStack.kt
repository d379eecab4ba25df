package com.zendarel.sharkbrowser.module.browser

import android.content.Context
import com.zendarel.sharkbrowser.R
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the presenter's state: open tabs, closed tabs, selected index, last removed tab and next
 * id.
 */
class BrowserTabStack(context: Context, tabEventListener: BrowserTabController?, mBrowserController: SharkBrowserController) : BrowserTabPresenter(context, tabEventListener, mBrowserController) {

    private val tabIds = CopyOnWriteArrayList<Int>()

    private var nextTabId = 1L
    override fun setNextId(mnextId: Long) {
        nextTabId = mnextId
    }


    /**
     * The max_tab_count resource only sets the initial capacity of both lists. No limit is
     * enforced in this class.
     */
    private val mMaxTabs: Int = context!!.resources.getInteger(
        R.integer.max_tab_count)

    private val tabs: ArrayList<BrowserTab> = ArrayList(mMaxTabs)

    private val closedTabs: ArrayList<BrowserTab> = ArrayList(mMaxTabs)

    /**
     * -1 means no tab is selected until setCurrentPosition runs.
     */
    private var selectedIndex: Int = -1

    override fun setCurrentPosition(mCurrentPosition: Int) {
        selectedIndex = mCurrentPosition
    }

    /**
     * Despite its name, this field backs the last-removed-tab getter and setter.
     */
    private var selectedTab: BrowserTab? = null

    override fun setLastRemovedTab(mLastRemovedTab: BrowserTab?) {
        selectedTab = mLastRemovedTab
    }


    /**
     * Returns the live list, so caller changes alter this stack directly.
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
