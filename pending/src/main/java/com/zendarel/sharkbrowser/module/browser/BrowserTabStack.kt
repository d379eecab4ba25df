/*
 * Holds the state that BrowserTabPresenter works through: an open-tab list, a closed-tab queue, a
 * current position, a next-id counter, a last-removed tab and a thumbnail listener. Each override
 * reads and writes a private field. The list getters hand out the live lists, so callers change
 * the stored tabs in place.
 */
package com.zendarel.sharkbrowser.module.browser

import android.content.Context
import com.zendarel.sharkbrowser.R
import java.util.concurrent.CopyOnWriteArrayList

class BrowserTabStack(context: Context, tabEventListener: BrowserTabController?, mBrowserController: SharkBrowserController) : BrowserTabPresenter(context, tabEventListener, mBrowserController) {

    private val tabIds = CopyOnWriteArrayList<Int>()

    /**
     * Ids start at 1 and move only when mNextId is assigned.
     */
    private var nextTabId = 1L
    override var mNextId: Long
        get() = nextTabId
        set(mnextId) {
            nextTabId = mnextId
        }


    /**
     * Read once at construction, then used as the starting capacity of both lists. An ArrayList
     * grows past its starting capacity, so this value does not cap the number of tabs.
     */
    override val mMaxTabs: Int = context!!.resources.getInteger(
        R.integer.max_tab_count)

    private val tabs: ArrayList<BrowserTab> = ArrayList(mMaxTabs)

    private val closedTabs: ArrayList<BrowserTab> = ArrayList(mMaxTabs)

    /**
     * A value of -1 marks no current position until the presenter assigns one.
     */
    private var selectedIndex: Int = -1

    override var mCurrentPosition: Int
        get() = selectedIndex
        set(mCurrentPosition) {
            selectedIndex = mCurrentPosition
        }

    private var selectedTab: BrowserTab? = null

    override var mLastRemovedTab: BrowserTab?
        get() = selectedTab
        set(mLastRemovedTab) {
            selectedTab = mLastRemovedTab
        }


    /**
     * This returns the same closedTabs instance on every call, never a copy.
     */
    override val mBrowserTabQueue: ArrayList<BrowserTab>
        get() = closedTabs

    override val mBrowserTabs: ArrayList<BrowserTab>
        get() = tabs





    override var onThumbnailUpdatedListener: BrowserTabPresenter.OnThumbnailUpdatedListener?
        get() = mListener
        set(mOnThumbnailUpdatedListener) {
            mListener = mOnThumbnailUpdatedListener
            for (BrowserTab in mBrowserTabs) {

            }
        }

    private var mListener: BrowserTabPresenter.OnThumbnailUpdatedListener? = null



}
