/*
 * Binds BrowserTab items to cards in the stack view. onCreateView builds each card from two
 * inflated layouts. TabViewHolder.bind fills in the title, favicon, screenshot preview and
 * split-screen label. onClick sends taps on the card, close icon or label to BrowserTabController.
 * setCurrent and setSplitScreen only store positions; bind compares them with each item's
 * position, so a change shows up only after the cards are bound again. The label text that bind
 * sets also decides what a tap on it does.
 */
package com.zendarel.sharkbrowser.module.browser

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.statusBarHeight
import com.zendarel.sharkbrowser.manager.GuideManager
import com.calsavik.base.GAManager
import com.calsavik.ext.logTagged

/**
 * @description: 标签页adapter
 */
class BrowserTabAdapter(
        context: Context?,
        private val mController: BrowserTabController?
) : BrowserTabAdapter2<BrowserTab>(context) {

    /**
     * INVALID_POSITION (-1) matches no adapter position, so neither the current-page label nor the
     * cancel-split label appears until these fields are set.
     */
    private var mCurrent = INVALID_POSITION
    private var mSplitScreen = INVALID_POSITION

    override fun onCreateView(
            parent: ViewGroup,
            viewType: Int
    ): BrowserStackView.StackViewHolder {

        // The card is inflated without attaching it, so the stack view can add it. The tab layout
        // is then attached inside the card, which makes the card the holder's root view.
        val layout = inflater.inflate(R.layout.layout_recycler_card, parent, false) as CardView
        inflater.inflate(R.layout.layout_uc_tab, layout, true)

        return TabViewHolder(layout)

    }

    override fun getItem(position: Int): BrowserTab {
        // The `!!` throws if the base adapter returns null for this position.
        return super.getItem(position)!!
    }

    /**
     * The id is just the position, so a tab's id shifts when an earlier tab leaves the list.
     */
    fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return super.getItemCount()
    }

    override fun bindItem(
            item: BrowserTab?,
            position: Int,
            viewHolder: BrowserStackView.StackViewHolder?
    ) {
        // The cast assumes every holder came from onCreateView. The `!!` throws on a null item.
        val holder = viewHolder as TabViewHolder
        holder.bind(item!!, position)
    }

    fun setCurrent(current: Int) {
        mCurrent = current
    }

    fun setSplitScreen(splitScreen: Int) {
        mSplitScreen = splitScreen
    }

    inner class TabViewHolder(var content: View) : BrowserStackView.StackViewHolder(content),
            View.OnClickListener {
        var mBrowserTab: BrowserTab? = null
        var mPosition = 0
        /**
         * These views are looked up once when the holder is created and reused on every bind.
         */
        var ivClose: ImageView = content.findViewById(R.id.ivPageClose)
        var tvPosition: TextView = content.findViewById(R.id.tvPagerUC)
        var splitScreen: TextView = content.findViewById(R.id.splitScreen)
        var ivPagePreview: ImageView = content.findViewById(R.id.ivPagePreview)
        var ivWebsiteIcon: ImageView = content.findViewById(R.id.ivWebsiteIcon)
        fun bind(
                browserTab: BrowserTab,
                position: Int
        ) {


            // The tab title, which may be null, is the text that tvPosition shows.
            val realPosition: String? = browserTab.title

            tvPosition.text = realPosition

            val icon = browserTab.favicon

            if (icon != null) {
                ivWebsiteIcon.setImageBitmap(icon)
            } else {
                // Clearing the icon keeps a reused holder from showing the favicon of the tab it
                // held before.
                ivWebsiteIcon.setImageDrawable(null)
            }
            val previewHight = browserTab.screenshot
            logTagged("previewHight", "height:${previewHight?.height}")
            val cardHeight = content.findViewById<View>(R.id.tabCard) as BrowserTabCard
            logTagged("previewHight", "tabCard.height:${cardHeight.height}")
            // A null or recycled preview leaves the previous image in place. The old bitmap is
            // recycled only when it is a different, still-live bitmap that no tab still holds,
            // because recycling the one just set or a tab's stored screenshot would break a preview.
            if (previewHight != null && !previewHight.isRecycled) {
                val imagePres =
                        ivPagePreview.drawable as? BitmapDrawable
                val oldPagePres = imagePres?.bitmap
                ivPagePreview.setImageBitmap(previewHight)
                if (previewHight != oldPagePres && oldPagePres != null && !oldPagePres.isRecycled &&
                        mController != null &&
                        mController.tabController.browserTabs.none { it?.screenshot === oldPagePres }) {
                    oldPagePres.recycle()
                }
            }
            // A full-screen preview sits at the top. Any other preview is shifted up by 1.8 times
            // the status bar height; for example, a 72 px bar gives 129.6, which becomes 129, so
            // topMargin is -129. This branch needs a non-null mController.
            if (browserTab.isFullScreenPreview) {
                (ivPagePreview.layoutParams as RelativeLayout.LayoutParams).topMargin = 0
            } else {
                (ivPagePreview.layoutParams as RelativeLayout.LayoutParams).topMargin =
                        -(mController!!.activity.statusBarHeight() * 1.8F).toInt()
            }

            // The colour is reset on every bind because holders are reused. The current-page
            // branch below then replaces it.
            splitScreen.setTextColor(ContextCompat.getColor(context, R.color.mainColor))

            // With mCurrent = 2, only the card at position 2 reads tab_cur_page in the common text
            // colour. Every other card reads tab_add_split.
            if (mCurrent == position) {
                splitScreen.text = context.getString(R.string.tab_cur_page)
                splitScreen.setTextColor(
                        ContextCompat.getColor(context, R.color.commonTextColor)
                )
            } else {
                splitScreen.text = context.getString(R.string.tab_add_split)

                // indexOf matches by equals. tabCount - 2 is the next-to-last tab, so with 5 tabs
                // the guide is posted for index 3. It runs 200 ms later on the view's queue, and
                // showGuide checks the tab manager's visibility only at that point.
                if (mController != null && mController.tabController.browserTabs.indexOf(browserTab) ==
                        mController.tabController.tabCount - 2) {
                    content.postDelayed(object : Runnable {
                        override fun run() {
                            showGuide(splitScreen)

                        }
                    }, 200)
                }
            }

            // This check runs after the current-page branch, so a split position overrides that
            // label. If mCurrent equals mSplitScreen, the card reads tab_cancle_split in the
            // common text colour.
            if (mSplitScreen == position) {
                splitScreen.text = context.getString(R.string.tab_cancle_split)
            }

            // The holder listens on all three views, and it stores the tab and position so that
            // onClick acts on whichever tab was bound last.
            ivClose.setOnClickListener(this)
            content.setOnClickListener(this)
            splitScreen.setOnClickListener(this)
            mBrowserTab = browserTab
            mPosition = position
        }


        override fun onClick(view: View) {
            logTagged("BrowserTabAdapter", "title:${mBrowserTab?.title}")
            if (view === content)
                mController?.selectTab(mBrowserTab)
            else if (view === ivClose) {
                mController?.closeTab(mBrowserTab)
            } else if (view === splitScreen) {
                // The action is chosen by comparing the label's text with the string resources.
                // tab_cur_page matches neither branch, so tapping the current card's label does
                // nothing. Only adding a split submits an analytics event.
                val realStr = view.text
                when {
                    realStr == context.getString(R.string.tab_add_split) -> {
                        mController?.onSplitScreen(mBrowserTab)
                        GAManager.Builder()
                                .setCategory("用户添加分屏操作-新")
                                .setAction("添加次数")
                                .submit()
                    }
                    realStr == context.getString(R.string.tab_cancle_split) -> mController?.onCancelSplit(
                            mBrowserTab
                    )
                }
            }
        }
    }

    /**
     * The guide is shown only when the controller and its tabManager both exist and the tab
     * manager is visible. The layout and the four numbers go to GuideManager unchanged.
     */
    private fun showGuide(targView: View) {
        logTagged("showGuide", "visibility:${targView.visibility}")
        val webTabHelper = mController
        if (webTabHelper != null) {
            val tabManager = webTabHelper.tabManager
            if (tabManager != null && tabManager.getTabManagerVisible()) {
                val layoutGuideComponent =
                        GuideManager.GuideComponent(R.layout.layout_guide_split_screen, 4, 0, 30, 48)
                GuideManager.showGuide(
                        webTabHelper.activity,
                        targView = targView,
                        key = "key_isfirst_show_split_screen",
                        component = layoutGuideComponent
                )
            }
        }
    }

    companion object {
        const val INVALID_POSITION = -1
    }
}
