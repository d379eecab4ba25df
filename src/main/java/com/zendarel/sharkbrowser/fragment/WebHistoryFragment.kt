/*
 * Shows the browsing history as a list that is newest first and grouped under day headers, and
 * lets the user open, delete or bookmark entries. It also manages an automatic history-clearing
 * interval. onViewCreated wires the list, its sticky-header decoration and the adapter callbacks,
 * then loadHistory fills the adapter from the database. Row actions go through a reused popup menu
 * and the DAO helpers, and then notify the hosting BookmarkAndWebHistoryActivity so it can refresh
 * its edit controls or sync. The auto-clear interval is held in autoClearTime and persisted
 * through SettingsManager each time one of the dialogs changes it.
 */
package com.zendarel.sharkbrowser.fragment

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.BookmarkAndWebHistoryActivity
import com.zendarel.sharkbrowser.adapter.WebHistoryAdapter
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.bean.WebHistoryBean
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.db.dao.HomeBookmarkBeanDao
import com.zendarel.sharkbrowser.db.dao.WebHistoryBeanDao
import com.zendarel.sharkbrowser.dialog.BottomDialog
import com.zendarel.sharkbrowser.event.BookmarkChangedEvent
import com.zendarel.sharkbrowser.event.HomeBookmarkAddEvent
import com.zendarel.sharkbrowser.ext.changeViewAlphaWithAnim
import com.zendarel.sharkbrowser.ext.dateFormat
import com.zendarel.sharkbrowser.ext.dealEmptyView
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.dpToPxFloat
import com.zendarel.sharkbrowser.ext.expandViewOnX
import com.zendarel.sharkbrowser.ext.expandViewOnY
import com.zendarel.sharkbrowser.ext.hashString
import com.zendarel.sharkbrowser.ext.hideViewOnYWithAnim
import com.zendarel.sharkbrowser.ext.isCurrentYear
import com.zendarel.sharkbrowser.ext.isToday
import com.zendarel.sharkbrowser.ext.isYesterday
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.ext.showViewOnYWithAnim
import com.calsavik.ext.screenWidth
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.StickyHeaderDecoration
import com.zendarel.sharkbrowser.widget.customview.WeightFlowLayout
import com.calsavik.base.GAManager
import com.calsavik.base.util.RxBus
import com.zendarel.sharkbrowser.db.DaoHelper
import kotlinx.android.synthetic.main.fragment_web_history.*
import net.telsario.novelreader.util.DisplayUtils
import org.greenrobot.greendao.query.WhereCondition
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class WebHistoryFragment : Fragment(), View.OnClickListener {
    /**
     * Inflated once and kept for the fragment's lifetime, so later onCreateView calls reattach the
     * same view tree.
     */
    private lateinit var rootView: View
    private var historyAdapter: WebHistoryAdapter? = null
    /**
     * The starting data list handed to WebHistoryAdapter in onViewCreated.
     */
    private var historyList: MutableList<WebHistoryBean> = ArrayList()
    /**
     * Built lazily on the first showHistoryMenu call and reused for every later row.
     */
    private var menuPopup: PopupWindow? = null
    private var menuContentView: View? = null

    companion object {
        fun newInstance(): WebHistoryFragment {
            return WebHistoryFragment()
        }
    }

    /**
     * Callbacks fired by the popup menu; each onMoreClick call gives them a new object bound to
     * that row's bean.
     */
    interface HistoryMenuClickListener {
        fun onDelete()
        fun onAddToBookmark()
        fun onAddToHomeBookmark()
    }

    /**
     * Maps each option image to the integer stored under the auto-clear key. The last entry
     * evaluates to 672. Because mutableMapOf keeps insertion order, showSelectTimePanel lists the
     * options in this order.
     */
    private val autoClearOptions = mutableMapOf(
        R.drawable.btn_timing_1h to 1,
        R.drawable.btn_timing_1d to 24,
        R.drawable.btn_timing_1w to 168,
        R.drawable.btn_timing_4w to 24 * 28
    )

    /**
     * Read once when the fragment is constructed. 0 is what the stop action stores; it matches no
     * option, so the time picker then starts with nothing selected.
     */
    private var autoClearTime =
        SettingsManager.getInt("key_history_auto_clear_time")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cached view is detached from any earlier parent before it is returned, because a
        // view that still has a parent cannot be added to a new container.
        if (!this::rootView.isInitialized){
            rootView = inflater.inflate(R.layout.fragment_web_history, null)
        }
        (rootView.parent as? ViewGroup)?.removeView(rootView)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        checkAll.setOnClickListener(this)
        delete.setOnClickListener(this)
        complete.setOnClickListener(this)
        val layoutManager = LinearLayoutManager(context!!)
        // Change animations are turned off on the next line so selection updates redraw rows in
        // place, without the default cross-fade.
        commonList.layoutManager = layoutManager
        (commonList.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        // Because rootView is reused, commonList may still carry a StickyHeaderDecoration from an
        // earlier onViewCreated. Removing it first, going backwards so the indices stay valid,
        // stops the headers from being drawn twice.
        for (i in commonList.itemDecorationCount - 1 downTo 0) {
            if (commonList.getItemDecorationAt(i) is StickyHeaderDecoration) commonList.removeItemDecorationAt(i)
        }
        commonList.addItemDecoration(
            StickyHeaderDecoration(
                activity!!,
                object : StickyHeaderDecoration.DecorationCallback {
                    override fun getGroupId(position: Int): String? {
                        return try {
                            val name = historyAdapter?.let {
                                it.mDatas[position].run {
                                    // The header label is "today", "yesterday", a date without its
                                    // first five characters for the current year, or the full
                                    // formatted date. Rows that return the same string share one
                                    // header, which works because loadHistory sorts newest first.
                                    if (browseDate.isToday) resources.getString(R.string.today)
                                    else if (browseDate.isYesterday) resources.getString(R.string.yesterday)
                                    else if (browseDate.isCurrentYear) {
                                        var date: String?
                                        try {
                                            // If the formatted date is shorter than five
                                            // characters, substring(5) throws and the whole string
                                            // is used instead.
                                            date = browseDate.dateFormat()?.substring(5)
                                        } catch (e: IndexOutOfBoundsException) {
                                            date = browseDate.dateFormat()
                                        }
                                        date
                                    } else {
                                        browseDate.dateFormat()
                                    }
                                }
                            }
                            name

                        } catch (e: IndexOutOfBoundsException) {
                            // A position outside mDatas gives no group rather than crashing the
                            // decoration; a null adapter also gives null.
                            null
                        }
                    }
                })
        )

        commonList.isNestedScrollingEnabled = true
        // The adapter is created here, so canEditable, deleteSelected and the other delegating
        // methods do nothing before the view exists.
        historyAdapter = WebHistoryAdapter(context!!, historyList)
        commonList.adapter = historyAdapter
        historyAdapter?.setItemClickListener(object : WebHistoryAdapter.ItemClickListener {
            // Keeps the bottom bar in step with the selection. For example, 3 selected rows enable
            // delete, label it with "(3)" and turn it red; 0 selected disables it and turns it
            // grey. checkAll.tag records which action onClick should take next.
            override fun onSelectionChanged(selectedCount: Int, allSelected: Boolean) {
                if (selectedCount > 0) {
                    delete.isEnabled = true
                    delete.text = getString(R.string.delete) + "($selectedCount)"
                    delete.setTextColor(Color.parseColor("#ff4747"))
                } else {
                    delete.isEnabled = false
                    delete.text = getString(R.string.delete)
                    delete.setTextColor(Color.parseColor("#d8d8d8"))
                }
                if (allSelected) {
                    checkAll.text = getString(R.string.cancelCheckAll)
                    checkAll.tag = "cancelCheckAll"
                } else {
                    checkAll.text = getString(R.string.checkAll)
                    checkAll.tag = "checkAll"
                }
            }

            // Hands the URL back to the launching screen as the "url" extra with RESULT_OK and
            // closes the activity. The analytics event is still sent, because finish only
            // schedules the close.
            override fun onItemClick(data: WebHistoryBean) {
                val intent = Intent()
                intent.putExtra("url", data.url)
                activity!!.setResult(Activity.RESULT_OK, intent)
                activity!!.finish()
                GAManager.Builder()
                    .setCategory(getString(R.string.ga_category_history))
                    .setAction(getString(R.string.ga_event_history_click))
                    .setLabel(data.url.toString())
                    .submit()
            }

            override fun onMoreClick(
                data: WebHistoryBean,
                position: Int
            ) {
                // The popup anchors to the tapped row's view, which is looked up by its layout
                // position.
                val holder: RecyclerView.ViewHolder? =
                    commonList.findViewHolderForLayoutPosition(position)
                this@WebHistoryFragment.showHistoryMenu(
                    holder!!.itemView,
                    object : HistoryMenuClickListener {
                        override fun onDelete() {
                            deleteHistories(mutableListOf(data))
                        }

                        override fun onAddToBookmark() {
                            addHistoryToBookmark(data)
                        }

                        override fun onAddToHomeBookmark() {
                            addHistoryToHomeBookmark(data)
                        }
                    })
            }

            // Bulk delete from the adapter, for example after the activity's delete dialog is
            // confirmed, uses the same path as a single-row delete.
            override fun onDelete(dataList: List<WebHistoryBean>) {
                deleteHistories(dataList.toMutableList())
            }

            // Leaving edit mode is decided by the activity, which owns the toolbar state.
            override fun onCancelEdit() {
                (activity as? BookmarkAndWebHistoryActivity)?.apply {
                    quitEditMode()
                }

            }
        })
        loadHistory()
    }

    fun deleteSelected() {
        historyAdapter?.deleteSelected()
    }

    /**
     * True only when the adapter exists and holds at least one entry; the activity can use this to
     * show or hide its edit controls.
     */
    fun canEditable(): Boolean {
        if (historyAdapter == null) return false
        return historyAdapter!!.datas!!.size > 0
    }

    /**
     * Reuses the timing-refresh dialog layout and relabels its buttons. The second button turns
     * auto-clear off, and the third opens the interval picker.
     */
    fun showMorePanel() {
        val dialog = BottomDialog(context!!)
        dialog.setContentView(R.layout.dialog_timing_refresh_close)
        val title = dialog.findViewById<TextView>(R.id.timingRefreshCloseRefreshTime)
        val cancel = dialog.findViewById<TextView>(R.id.timingRefreshCloseCancel)
        val stop = dialog.findViewById<TextView>(R.id.timingRefreshCloseStopRefresh)
        val modify = dialog.findViewById<TextView>(R.id.timingRefreshCloseModifyTime)
        title.text = "可选择对历史记录进行操作"
        stop.text = "停止自动清理"
        modify.text = "修改时间间隔"

        cancel.setOnClickListener {
            dialog.dismiss()
        }
        stop.setOnClickListener {
            // Storing 0 both in memory and in settings means that the next showSelectTimePanel
            // starts with no option selected and labels its confirm button for a first choice.
            autoClearTime = 0
            (activity as? BookmarkAndWebHistoryActivity)?.apply {
                // The button stays, so that auto clear can be switched on again.
                checkEditable()
            }
            SettingsManager.put(
                "key_history_auto_clear_time",
                autoClearTime
            )
            dialog.dismiss()
        }
        // The picker is shown before this dialog is dismissed; both are independent BottomDialogs.
        modify.setOnClickListener {
            showSelectTimePanel()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Builds one image button per autoClearOptions entry inside the flow layout and tracks a
     * single selection. The new interval is saved only when the user confirms.
     */
    private fun showSelectTimePanel() {
        val dialog = BottomDialog(context!!)
        dialog.setContentView(R.layout.dialog_timing_refresh_time)
        val confirm = dialog.findViewById<Button>(R.id.timingTimeStart)
        val cancel = dialog.findViewById<Button>(R.id.timingTimeCancel)
        val timesFlow = dialog.findViewById<WeightFlowLayout>(R.id.timingTimes)
        dialog.findViewById<LinearLayout>(R.id.radiobutton_layout).visibility = View.GONE
        dialog.findViewById<TextView>(R.id.timing_tip_text).visibility = View.GONE
        // chosenView and chosenTime are local to this dialog, so cancelling leaves autoClearTime
        // unchanged.
        var chosenView: ImageView? = null
        var chosenTime = autoClearTime
        autoClearOptions.forEach { (k, v) ->
            val view = ImageView(context)
            view.setImageDrawable(
                ContextCompat.getDrawable(
                    context!!,
                    k
                )
            )
            view.layoutParams = ViewGroup.LayoutParams(50f.dpToPx(), 50f.dpToPx())
            view.adjustViewBounds = true
            // Preselects the stored interval. For example, a stored 24 selects the 1d image and
            // leaves chosenTime at 24.
            if (autoClearTime == v) {
                view.isSelected = true
                chosenView = view
            }
            // Moves the selection. Tapping the 1w image clears the previous image, selects this
            // one and sets chosenTime to 168.
            view.setOnClickListener {
                chosenView?.isSelected = false
                view.isSelected = true
                chosenTime = v
                chosenView = view
            }
            timesFlow.addView(view)
        }
        // The confirm label depends on whether an interval is already active (non-zero).
        if (autoClearTime != 0) confirm.text =
            "确认修改" else confirm.text = "确定"

        confirm.setOnClickListener {
            // Confirming with nothing selected shows a toast and keeps the dialog open. This can
            // only happen when the stored value matched no option, such as 0.
            if (chosenView == null) {
                context?.showToast("请选择时间")
                return@setOnClickListener
            }

            autoClearTime = chosenTime
            SettingsManager.put(
                "key_history_auto_clear_time",
                autoClearTime
            )
            // The clearing interval is counted from now, because the last-clear time is reset
            // together with the new interval.
            SettingsManager.put(
                "key_clear_history_last_time",
                System.currentTimeMillis()
            )
            (activity as? BookmarkAndWebHistoryActivity)?.apply {
                showAutoClearTip(true)
            }
            dialog.dismiss()


        }
        cancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Entry menu for the history page, using the same dialog layout as showMorePanel. It either
     * starts choosing an auto-clear interval or switches the list into edit mode.
     */
    fun setAutoClear() {

        val dialog = BottomDialog(context!!)
        dialog.setContentView(R.layout.dialog_timing_refresh_close)
        val title = dialog.findViewById<TextView>(R.id.timingRefreshCloseRefreshTime)
        val cancel = dialog.findViewById<TextView>(R.id.timingRefreshCloseCancel)
        val clearHistory = dialog.findViewById<TextView>(R.id.timingRefreshCloseStopRefresh)
        val edit = dialog.findViewById<TextView>(R.id.timingRefreshCloseModifyTime)
        title.text = "可选择对历史记录进行操作"
        clearHistory.text = "自动清理历史记录"
        edit.text = "编辑"

        cancel.setOnClickListener {
            dialog.dismiss()
        }
        clearHistory.setOnClickListener {
            showSelectTimePanel()
            dialog.dismiss()
        }
        edit.setOnClickListener {
            setEditMode(true)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * A null tag, as on first use, is treated like "checkAll", so the first tap selects
     * everything.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.checkAll -> {
                if (checkAll.tag == null || checkAll.tag == "checkAll") {
                    historyAdapter?.selectAll()
                } else {
                    historyAdapter?.unselectAll()
                }
            }
            // Deletion is confirmed through the activity's dialog rather than being done directly
            // here.
            R.id.delete -> {
                (activity as BookmarkAndWebHistoryActivity).apply {
                    this.showDeleteDialog()
                }
            }
            // The adapter finishes editing itself; its onCancelEdit callback then lets the
            // activity leave edit mode.
            R.id.complete -> {
                historyAdapter?.completeEdit()
            }
        }
    }

    /**
     * Replaces the adapter contents with every history row, newest browse date first. That order
     * is what keeps each day's rows together under one sticky header.
     */
    private fun loadHistory() {
        val historyBeanDao = DBManager.daoSession!!.webHistoryBeanDao
        val queryBuilder = DaoHelper.queryBuilder(historyBeanDao)
        val historyBeanList =
            queryBuilder.orderDesc(WebHistoryBeanDao.Properties.BrowseDate).build().list()

        // Clearing before adding keeps repeated calls from duplicating rows.
        historyAdapter?.clear()
        historyAdapter?.addMoreDatas(historyBeanList)
        // The screen may open on this page, with no page change to show its edit and auto-clear
        // buttons.
        (activity as? BookmarkAndWebHistoryActivity)?.checkEditable()
        // Shows the empty-state icon and prompt when the list has no rows.
        commonList.dealEmptyView(
            R.drawable.icon_file,
            getString(R.string.noHistoryPrompt)
        )
    }

    /**
     * Soft-deletes bookmarks: the rows stay but are marked "del". saveDate is set to the current
     * time in whole seconds, so 1,234,567 ms becomes "1234".
     */
    private fun deleteBookmark(dataList: List<BookmarkBean>) {
        val session = DBManager.daoSession!!
        for (data in dataList) {
            data.action = "del"
            data.saveDate = "${System.currentTimeMillis()/1000}"
            val bookmarkBeanDao = session.bookmarkBeanDao
            DaoHelper.update(bookmarkBeanDao,data)
        }
    }

    /**
     * History rows are removed from the database outright, and each one is taken out of the
     * adapter. The activity then rechecks whether editing is still possible, and the empty view is
     * refreshed in case the list is now empty.
     */
    private fun deleteHistories(dataList: List<WebHistoryBean>) {
        val session = DBManager.daoSession!!
        for (data in dataList) {
            val webHistoryBeanDao = session.webHistoryBeanDao
            DaoHelper.delete(webHistoryBeanDao,data)
            historyAdapter?.removeItem(data)
            data.action = "del"
        }
        (activity as? BookmarkAndWebHistoryActivity)?.apply {
            checkEditable()
        }
        commonList.dealEmptyView(
            R.drawable.icon_file,
            getString(R.string.noHistoryPrompt)
        )

    }

    private fun addHistoryToHomeBookmark(data: WebHistoryBean) {

        DBManager.daoSession?.apply {
            // A home bookmark counts as a duplicate only if it has the same server URL, a From
            // value other than 3, and an action that is not "del". Soft-deleted rows therefore do
            // not block adding the entry again.
            val webHistoryFile = homeBookmarkBeanDao.queryBuilder()
                .where(
                    HomeBookmarkBeanDao.Properties.From.notEq(3),
                    HomeBookmarkBeanDao.Properties.ServerUrl.eq(data.url)
                ).build().list()
                .filter { it.action != "del" }

            // A duplicate shows a toast and returns before anything is written.
            if (webHistoryFile.isNotEmpty()) {
                context?.showToast("请勿重复添加")
                return
            }
            val bookmark = HomeBookmarkBean().apply {
                // The id is the hash of the URL, which the check above keeps unique. If the insert
                // below throws, the same bean is written with update instead, overwriting the
                // existing row.
                this.id = data.url.hashCode().toLong()
                // The titles are URL-decoded when possible and kept as they are if decoding
                // throws.
                this.userWebID = data.title.hashString(true)
                try {
                    this.serverName = URLDecoder.decode(data.title, "UTF-8")
                } catch (e: Exception) {
                    this.serverName = data.title
                }
                this.serverUrl = data.url
                this.serverImage = data.faviconUrl
                // The timestamp is formatted with a four-digit fraction-of-second field.
                val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").format(Date())
                this.action = "add"
                this.addTime = date
                this.color = data.color
                this.from = 2
            }

            DBManager.daoSession?.apply {
                // sortingNum is the count of live rows, where action is not "del" or is NULL. For
                // example, 4 live home bookmarks give the new one sortingNum 4, which places it
                // after them.
                bookmark.sortingNum = homeBookmarkBeanDao.queryBuilder()
                    .where(WhereCondition.StringCondition("ACTION !=\"del\" or ACTION is NULL"))
                    .build().list().size

                try {
                    homeBookmarkBeanDao?.let { DaoHelper.insert(it, bookmark) }
                } catch (e: Exception) {
                    homeBookmarkBeanDao?.let { DaoHelper.update(it, bookmark) }
                }
                // After the write, other screens learn of the new home bookmark through RxBus, and
                // the activity syncs this single edit to the cloud.
                RxBus.post(HomeBookmarkAddEvent(bookmark))
                context?.showToast("已添加至首页")
                (activity as? BookmarkAndWebHistoryActivity)?.syncSingeEdit2CloudData()
            }
        }
    }

    private fun addHistoryToBookmark(data: WebHistoryBean) {
        DBManager.daoSession?.apply {
            // The duplicate check matches the exact URL and ignores rows marked "del".
            val webHistoryFile = bookmarkBeanDao.queryBuilder()
                .where(BookmarkBeanDao.Properties.Url.eq(data.url))
                .build().list()
                .filter { it.action != "del" }

            if (webHistoryFile.isNotEmpty()) {
                context?.showToast("请勿重复添加")
                return
            }
            val bookmark = BookmarkBean().apply {
                // Keyed by the URL, which the check above keeps unique; two pages may share a title.
                this.id = data.url.hashCode().toLong()
                // userWebID is derived from the URL and stored as a string.
                this.userWebID = data.url.hashString(true).toString()
                try {
                    this.title = URLDecoder.decode(data.title, "UTF-8")
                } catch (e: Exception) {
                    this.title = data.title
                    e.printStackTrace()
                }
                this.url = data.url
                this.faviconUrl = data.faviconUrl
                val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").format(Date())
                // classDate keeps only the day, while saveDate keeps the full time.
                val classDate = SimpleDateFormat("yyyy-MM-dd").format(Date())
                this.action = "add"
                this.saveDate = date
                this.classDate = classDate
            }
            val session = DBManager.daoSession
            // If the insert throws, for example because a soft-deleted row already uses this
            // URL-derived id, the row is rewritten as "add" with a new saveDate, which brings it
            // back.
            try {
                DaoHelper.insert(session!!.bookmarkBeanDao,bookmark)
            } catch (e: Exception) {
                bookmark.apply {
                    this.action = "add"
                    this.saveDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").format(Date())
                }
                DaoHelper.update(session!!.bookmarkBeanDao,bookmark)
            }
            // After the write, bookmark listeners are told through RxBus, and the activity syncs
            // the edit.
            RxBus.post(BookmarkChangedEvent())
            (activity as? BookmarkAndWebHistoryActivity)?.apply {
                syncSingeEdit2CloudData()
            }
        }
    }

    /**
     * The activity is told to switch to edit mode whatever the flag is. The adapter and the bottom
     * operateBox then follow the flag.
     */
    fun setEditMode(edit: Boolean) {
        (activity as? BookmarkAndWebHistoryActivity)?.apply {
            changeToEditMode()
        }
        historyAdapter?.setEditMode(edit)
        if (edit) {
            // Entering edit mode starts with nothing selected, so no selection is carried over
            // from an earlier session.
            historyAdapter?.unselectAll()
            operateBox?.showViewOnYWithAnim(
                duration = 200,
                animListener = object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }


                    override fun onAnimationEnd(animation: Animator?) {

                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                        // The box is made visible when the slide-in starts, so the whole animation
                        // can be seen.
                        operateBox.visibility = View.VISIBLE
                    }
                })


        } else {
            operateBox?.hideViewOnYWithAnim(
                duration = 200,
                animListener = object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        // The box is hidden only after the slide-out ends, so it does not vanish
                        // mid-animation.
                        operateBox.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                })
        }

    }

    /**
     * The popup is created once, sized 200dp by 100dp. The click listeners are re-bound on every
     * call so they act on the current row's listener.
     */
    fun showHistoryMenu(targetView: View?, listener: HistoryMenuClickListener) {
        if (menuPopup == null) {
            menuContentView =
                activity!!.layoutInflater.inflate(R.layout.popup_web_history_menu, null)
            menuPopup =
                PopupWindow(
                    menuContentView,
                    200f.dpToPx(),
                    100f.dpToPx()
                )
            // Giving the window a background together with focusable and outside-touchable lets
            // taps outside it and the back key dismiss the menu.
            menuPopup!!.setBackgroundDrawable(ColorDrawable())
            menuPopup!!.isFocusable = true   //设置PopupWindow可获得焦点
            menuPopup!!.isOutsideTouchable = true  //设置PopupWindow外部可触摸
            menuPopup!!.update()

        }

        menuContentView!!.findViewById<TextView>(R.id.delHistory).setOnClickListener {
            listener.onDelete()
            menuPopup!!.dismiss()
        }

        // Switches from the first set of actions to the bookmark-type choice. The menu frame grows
        // from 50dp to 100dp tall while keeping 200dp width, and the new options fade in over 150
        // ms.
        menuContentView!!.findViewById<TextView>(R.id.operateHistory).setOnClickListener {
            menuContentView?.findViewById<LinearLayout>(R.id.historyOperaBox)?.setVisibility(View.GONE)
            menuContentView?.findViewById<LinearLayout>(R.id.add_bookmark_select_type)?.setVisibility(View.VISIBLE)
            menuContentView?.findViewById<FrameLayout>(R.id.web_history_menu)?.expandViewOnX(
                from = 200f.dpToPxFloat(),
                toWidth = 200f.dpToPxFloat(),
                duration = 150
            )
            menuContentView?.findViewById<FrameLayout>(R.id.web_history_menu)?.expandViewOnY(
                from = 50f.dpToPxFloat(),
                toHight = 100f.dpToPxFloat(),
                duration = 150
            )
            menuContentView?.findViewById<LinearLayout>(R.id.add_bookmark_select_type)
                ?.changeViewAlphaWithAnim(0f, 1f, 150)
        }

        menuContentView?.findViewById<TextView>(R.id.add2ListBookmark)?.setOnClickListener {
            listener.onAddToBookmark()
            menuPopup?.dismiss()
        }

        menuContentView?.findViewById<TextView>(R.id.add2HomeBookmark)?.setOnClickListener {
            listener.onAddToHomeBookmark()
            menuPopup?.dismiss()
        }

        // Every dismissal restores the 200dp by 50dp frame and the first set of actions, so the
        // next showHistoryMenu opens in its starting state.
        menuPopup?.setOnDismissListener {
            menuContentView?.findViewById<FrameLayout>(R.id.web_history_menu)?.layoutParams?.width =
                200f.dpToPx()
            menuContentView?.findViewById<FrameLayout>(R.id.web_history_menu)?.layoutParams?.height =
                50f.dpToPx()
            menuContentView?.findViewById<LinearLayout>(R.id.historyOperaBox)?.setAlpha(1f)
            menuContentView?.findViewById<LinearLayout>(R.id.historyOperaBox)?.setVisibility(View.VISIBLE)
            menuContentView?.findViewById<LinearLayout>(R.id.add_bookmark_select_type)
                ?.setVisibility(View.GONE)
        }

        // The horizontal offset is half of the screen width minus 100dp. On a 1080 px screen where
        // 100dp is 300 px, that is (1080 − 300) / 2 = 390 px, and the menu sits 5 px below the
        // row.
        menuPopup!!.showAsDropDown(
            targetView, (activity!!.screenWidth().minus(
                DisplayUtils.dp2px(activity!!, 100f)
            )) / 2, 5
        )
    }

    /**
     * Only the default teardown runs; the cached rootView is kept for the next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
