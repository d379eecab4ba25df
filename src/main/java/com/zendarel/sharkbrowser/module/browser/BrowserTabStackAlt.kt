/*
 * Keeps the state that BrowserTabPresenter reads and writes: open tabs, closed tabs, the current
 * position, the next tab id, the last removed tab and the thumbnail listener. Each override is a
 * thin accessor over a private field. Both list getters return the stored ArrayList instances
 * themselves, so the presenter's edits apply directly.
 */
package com.zendarel.sharkbrowser.module.browser

import android.content.Context
import com.zendarel.sharkbrowser.R
import java.util.concurrent.CopyOnWriteArrayList

class BrowserTabStackAlt(context: Context, tabEventListener: BrowserTabController?, mBrowserController: SharkBrowserController) : BrowserTabPresenter(context, tabEventListener, mBrowserController) {

    private val tabIds = CopyOnWriteArrayList<Int>()

    /**
     * Ids start at 1 and change only when mNextId is assigned.
     */
    private var nextTabId = 1L
    override var mNextId: Long
        get() = nextTabId
        set(mnextId) {
            nextTabId = mnextId
        }


    /**
     * Read from resources at construction, this value becomes the starting capacity of both lists.
     * It does not limit their size, because an ArrayList can grow.
     */
    override val mMaxTabs: Int = context!!.resources.getInteger(
        R.integer.max_tab_count)

    private val tabs: ArrayList<BrowserTab> = ArrayList(mMaxTabs)

    private val closedTabs: ArrayList<BrowserTab> = ArrayList(mMaxTabs)

    /**
     * A value of -1 means no tab position has been selected yet.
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
