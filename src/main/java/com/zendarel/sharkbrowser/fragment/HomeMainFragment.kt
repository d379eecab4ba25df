/*
 * Shows the browser home page as two four-column tile grids inside a collapsing app bar: the main
 * bookmark grid and a "most visited" grid built from browsing history. Tiles are read from the
 * greenDAO bookmark table. Server tiles from the presenter are merged into that table in
 * getHomeBookmarkSuccess, and history pages browsed 10 or more times are copied into it in
 * loadCommonBookMarkData. Tiles added or removed elsewhere arrive through RxBus events and
 * addHomeBookmark. Deletions from the main grid are soft: the row gets action "del" and is saved,
 * and deleteHomeBookmark also asks for a cloud sync. Long presses open a shared HomeBookMarkEdit
 * menu whose callbacks act on currentEditBookmarkBean, and after data changes
 * setAppBarLayoutScrollEnable decides whether the app bar may collapse.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.BookMarkEditActivity
import com.zendarel.sharkbrowser.activity.FileManagerActivity
import com.zendarel.sharkbrowser.activity.HomePageSettingActivity
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.adapter.HomeBookmarkAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.custom.MyGridLayoutManager
import com.zendarel.sharkbrowser.data.HomeBookmarkType
import com.zendarel.sharkbrowser.data.HomeWebSiteDate
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.bean.WebHistoryBean
import com.zendarel.sharkbrowser.db.dao.HomeBookmarkBeanDao
import com.zendarel.sharkbrowser.db.dao.WebHistoryBeanDao
import com.calsavik.ext.dip2px
import com.zendarel.sharkbrowser.ext.hashString
import com.zendarel.sharkbrowser.ext.toHomeBookMarkBean
import com.calsavik.ext.dpToPx
import com.zendarel.sharkbrowser.event.BookmarkRefreshEvent
import com.zendarel.sharkbrowser.event.BookmarkUpdateEvent
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.SharkBrowserController
import com.zendarel.sharkbrowser.module.home.BrowserHomeTwoPageController
import com.zendarel.sharkbrowser.module.home.HomeFolderPopWindow
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.presenter.CloudSyncContract
import com.zendarel.sharkbrowser.presenter.CloudSyncPresenter
import com.zendarel.sharkbrowser.presenter.HomeBookmarkContract
import com.zendarel.sharkbrowser.presenter.HomeBookmarkPresenter
import com.zendarel.sharkbrowser.widget.DefaultItemDecoration
import com.zendarel.sharkbrowser.widget.HomeBookMarkEdit
import com.zendarel.sharkbrowser.widget.recyclerviewdraghelper.SimpleItemTouchHelperCallback
import com.calsavik.base.GAManager
import com.calsavik.base.util.RxBus
import com.calsavik.ext.logDebug
import com.zendarel.sharkbrowser.db.DaoHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import org.greenrobot.greendao.query.WhereCondition

class HomeMainFragment : Fragment(), BrowserHomeTwoPageController, HomeBookmarkContract.View,
    CloudSyncContract.View {

    companion object {

        const val DEFAULT_VALUE = 0

        fun newInstance(): HomeMainFragment {
            return HomeMainFragment()
        }
    }

    /**
     * Built in initData for the main grid only. It drives drag moves and reports touch-up and
     * drag-out, so the edit menu can open or close.
     */
    private var itemTouchHelperCallback: SimpleItemTouchHelperCallback? = null
    private var homeBookmarkPresenter: HomeBookmarkPresenter? = null
    /**
     * Created on the first menu request and reused afterwards; each request replaces its callback.
     */
    private var homeMarkEditDialog: HomeBookMarkEdit? = null
    /**
     * Tile last long-pressed in the main grid. The menu flag and the delete, edit and folder
     * callbacks in showWebMenuDialog(location) all read it, so it must be set before that menu
     * opens.
     */
    private var currentEditBookmarkBean: HomeBookmarkBean? = null
    private var syncCloudPresenter: CloudSyncPresenter? = null
    /**
     * Receives the app bar's collapse fraction from the offset listener set up in initView.
     */
    private var scrollCallback: ((Float) -> Unit)? = null
    /**
     * Both subscriptions are made in initEvent and disposed in onDestroyView, so bus events stop
     * reaching methods that call requireView once the view is gone.
     */
    private var notifyEvent: Disposable? = null
    private var updateEvent: Disposable? = null
    private var browserController: SharkBrowserController? = null

    /**
     * Request code for the bookmark edit screen; edits started with it go through the host
     * activity's startActivityForResult, not this fragment's.
     */
    private val reqEditWebsite = BrowserActivity.REQ_EDIT_HOME_BOOKMARK

    /**
     * Both adapters are created in initData; until then every ?. call on them is skipped.
     */
    private var homeBookmarkAdapter: HomeBookmarkAdapter? = null
    private var commonBookmarkAdapter: HomeBookmarkAdapter? = null

    //首页
    private var homeBookmarkBeanList: MutableList<HomeBookmarkBean> = ArrayList()

    //常用
    private var commonBookmarkBeanList: MutableList<HomeBookmarkBean> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home_main, container, false)
    }

    private fun startSyncThread() {
        val thread = Thread {}
        thread.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here stops events from running loadHomeBookmarkData or addHomeBookmark against
        // a destroyed view.
        if (notifyEvent != null && !notifyEvent!!.isDisposed) {
            notifyEvent?.dispose()
        }
        updateEvent?.dispose()
    }


    /**
     * 判断 首页 滚动条 是否滚动过了
     * @return Boolean
     */
    private fun isBookmarkListScrolled(): Boolean {
        // Checks the most-visited grid when it holds tiles, otherwise the main grid. It takes the
        // child at the index of the last completely visible item, or index 0 when the layout
        // manager isn't a MyGridLayoutManager. It reports true when that child is clipped at its
        // bottom, e.g. a 200px tile whose visible rect ends at 120, or when the app bar has
        // already moved up. If no child is found, the result is false.
        val lastChildOfHomeList: View?

        lastChildOfHomeList = if (commonBookmarkAdapter != null && commonBookmarkAdapter?.datas?.isNotEmpty() == true) {
            val commonHomeBookmarkList =
                requireView().findViewById<RecyclerView>(R.id.commonHomeBookmarkList)
            val lastChildPosition = (commonHomeBookmarkList.layoutManager as? MyGridLayoutManager)
                ?.findLastCompletelyVisibleItemPosition()
            requireView().findViewById<RecyclerView>(R.id.commonHomeBookmarkList)
                .getChildAt(lastChildPosition ?: 0)
        } else {
            val homeBookmarkList1 = requireView().findViewById<RecyclerView>(R.id.homeBookmarkList)
            val lastChildPosition = (homeBookmarkList1.layoutManager as? MyGridLayoutManager)
                ?.findLastCompletelyVisibleItemPosition()
            requireView().findViewById<RecyclerView>(R.id.homeBookmarkList)
                .getChildAt(lastChildPosition ?: 0)
        }

        val localVisibleRect = Rect()
        var hasScrolledAtCompletely = false
        lastChildOfHomeList?.apply {
            getLocalVisibleRect(localVisibleRect)
            // && binds before ||, so the app bar test (top below 0) is enough on its own.
            if (!localVisibleRect.isEmpty && localVisibleRect.bottom < this.height ||
                requireView().findViewById<AppBarLayout>(R.id.homeMainAppBar).top < 0
            ) {
                hasScrolledAtCompletely = true
            }
        }
        return hasScrolledAtCompletely
    }

    /**
     * TOP常用网址
     */
    private fun loadCommonBookMarkData() {
        // Copies often-visited history pages into the bookmark table, then shows up to 8 rows
        // whose From is 3. Does nothing while the most-visited setting is off.
        if (!SettingsManager.isShowMostVisited()) {
            return
        }
        commonBookmarkAdapter?.clear()
        val daoSession = DBManager.daoSession!!
        // Candidates are history rows not yet sent to the home page (ToHome not 1), browsed at
        // least 10 times and not deleted, most browsed first.
        val commonTopQueryBuild = DaoHelper
            .queryBuilder(daoSession.webHistoryBeanDao)
            .where(
                WebHistoryBeanDao.Properties.ToHome.notEq(1),
                WebHistoryBeanDao.Properties.BrowseNum.ge(10),
                WebHistoryBeanDao.Properties.Action.notEq("del")
            ).orderDesc(WebHistoryBeanDao.Properties.BrowseNum)
        val commonTopQueryList = commonTopQueryBuild.build().list()
        // Unlike the notEq filters, this raw condition keeps rows whose ACTION is NULL, because in
        // SQL a comparison with NULL is never true.
        val bookmarkBuild = daoSession.homeBookmarkBeanDao.queryBuilder()
            .where(WhereCondition.StringCondition("ACTION !=\"del\" or ACTION is NULL"))
        val bookmarkList = bookmarkBuild.build().list()
        val commonTopQueryIterator = commonTopQueryList.iterator()
        // Drops every candidate whose URL a bookmark already holds in either scheme.
        while (commonTopQueryIterator.hasNext()) {
            val topHistoryBean: WebHistoryBean = commonTopQueryIterator.next()
            var isSingleLocal = true
            for (homeBookmarkBean in bookmarkList) {
                var topHistoryBeanHttpsUrl = ""
                if (topHistoryBean.url.startsWith("http://")) {
                    val substring =
                        topHistoryBean.url.substring(4, topHistoryBean.url.length)
                    topHistoryBeanHttpsUrl = "https$substring"
                }
                var topHistoryBeanHttpUrl = topHistoryBeanHttpsUrl
                if (topHistoryBean.url.startsWith("https://")) {
                    val substring =
                        topHistoryBean.url.substring(5, topHistoryBean.url.length)
                    topHistoryBeanHttpUrl = "http$substring"
                }
                if (homeBookmarkBean.serverUrl == topHistoryBean.url
                    || homeBookmarkBean.serverUrl == topHistoryBeanHttpUrl
                ) {
                    isSingleLocal = false
                    break
                }
            }
            // Removing through the iterator allows dropping items while looping; removing from the
            // list directly would throw ConcurrentModificationException.
            if (!isSingleLocal) {
                commonTopQueryIterator.remove()
            }
        }
        // At most the 10 most-browsed remaining candidates are copied. Each is then marked toHome
        // = 1, so the candidate query skips it next time. A failure on one row is printed and the
        // loop goes on with the next.
        if (commonTopQueryList.size >= 10) {
            val list = commonTopQueryList.subList(0, 10)
            for (bean in list) {
                try {
                    DaoHelper.insert(daoSession.homeBookmarkBeanDao, bean.toHomeBookMarkBean())
                    bean.toHome = 1
                    DaoHelper.save(daoSession.webHistoryBeanDao, bean)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            for (commonBean in commonTopQueryList) {
                try {
                    DaoHelper.insert(daoSession.homeBookmarkBeanDao, commonBean.toHomeBookMarkBean())
                    commonBean.toHome = 1
                    DaoHelper.save(daoSession.webHistoryBeanDao, commonBean)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        //从数据库中加载书签
        val commonQueryBuild = DaoHelper
            .queryBuilder(daoSession.homeBookmarkBeanDao)
            .where(
                HomeBookmarkBeanDao.Properties.From.eq(3),
                HomeBookmarkBeanDao.Properties.Action.notEq("del")
            )
        // Zero matches hide the whole box. Otherwise the adapter is cleared and refilled with the
        // first 8 rows, e.g. 11 rows show rows 0 to 7.
        val commonQueryList = commonQueryBuild.build().list()
        if (commonQueryList.size == 0) {
            view?.findViewById<LinearLayout>(R.id.commonHomeBookmarkBox)?.visibility =
                android.view.View.GONE
        } else {
            view?.findViewById<LinearLayout>(R.id.commonHomeBookmarkBox)?.visibility =
                android.view.View.VISIBLE
            commonBookmarkAdapter?.clear()

            if (commonQueryList.size >= 8) {
                commonBookmarkAdapter?.addMoreDatas(commonQueryList.subList(0, 8))
            } else {
                commonBookmarkAdapter?.addMoreDatas(commonQueryList)
            }
        }
        // Called unforced, so an app bar with nothing to scroll gets locked.
        setAppBarLayoutScrollEnable()
    }


    private fun addHomeBookmarkScrollUpdate() {
        // Only redraws both grids; no data is reloaded.
        notifyHomeListView()
    }

    /**
     * 显示常用网址
     */
    private fun showMostVisitedSite() {
        // Returns before touching views when the fragment isn't attached.
        if (!isAdded) {
            return
        }
        view?.findViewById<LinearLayout>(R.id.commonHomeBookmarkBox)?.visibility =
            android.view.View.VISIBLE
        // The listener reacts only when the TextView has a right-hand compound drawable (index 2
        // of compoundDrawables), and then it consumes every touch. An ACTION_UP whose rawX falls
        // within the drawable's width plus 8dp of the view's right edge opens the confirmation
        // dialog.
        view?.findViewById<TextView>(R.id.mostVisitedClose)
            ?.setOnTouchListener { _, event ->
                val drawable =
                    requireView().findViewById<TextView>(R.id.mostVisitedClose).compoundDrawables[2]
                if (drawable != null) {
                    val action = event.action
                    if (action == MotionEvent.ACTION_UP) {
                        val rawX = event.rawX
                        if (rawX >= requireView().findViewById<TextView>(R.id.mostVisitedClose).right - drawable.bounds.width() - dpToPx(
                                8f
                            )
                        ) {
                            val dialog = Dialog(context!!, R.style.commonDialog)
                            dialog.setContentView(R.layout.dialog_open_mostviewted_tip)
                            // Cancel in the dialog is what hides the box and turns the setting
                            // off; Continue only dismisses the dialog.
                            dialog.findViewById<TextView>(R.id.mostVisitedCancel)
                                .setOnClickListener {
                                    dialog.dismiss()
                                    view?.findViewById<LinearLayout>(R.id.commonHomeBookmarkBox)?.visibility =
                                        android.view.View.GONE
                                    SettingsManager.setShowMostVisited(false)
                                }
                            dialog.findViewById<TextView>(R.id.mostVisitedContinue)
                                .setOnClickListener(ContinueClickListener(dialog))
                            dialog.show()
                        }
                    }
                    return@setOnTouchListener true
                }
                return@setOnTouchListener false
            }
    }

    /**
     * Sets the collapsing toolbar to scroll and snap, shows or hides the most-visited box by
     * setting, and forwards app bar offsets to scrollCallback as a fraction.
     */
    private fun initView() {
        val layout = requireView().findViewById<CollapsingToolbarLayout>(R.id.hpmeCollapsing)
        val layoutParams = layout.layoutParams as AppBarLayout.LayoutParams
        layoutParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        //常用网址的显示
        if (SettingsManager.isShowMostVisited()) {
            this.showMostVisitedSite()
        } else {
            view?.findViewById<LinearLayout>(R.id.commonHomeBookmarkBox)?.visibility =
                android.view.View.GONE
        }
        //监听 Scroll up and down
        var lastOffset = 0F
        requireView().findViewById<AppBarLayout>(R.id.homeMainAppBar)
            .addOnOffsetChangedListener(
                AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                    val collapsingLayout =
                        requireView().findViewById<CollapsingToolbarLayout>(R.id.hpmeCollapsing)
                    // verticalOffset runs from 0 down to minus the scroll range, so a 600px layout
                    // at offset -150 gives 0.25. Repeated values are dropped, so scrollCallback
                    // only sees changes.
                    val positionOffset = -verticalOffset.toFloat() / collapsingLayout.height
                    if (lastOffset != positionOffset) {
                        lastOffset = positionOffset
                        scrollCallback?.invoke(positionOffset)
                        logDebug("homeMainAppBar", "positionOffset:$positionOffset")
                    }
                })
    }

    /**
     * Dismisses the dialog and nothing else; the most-visited box and its setting stay as they
     * were.
     */
    inner class ContinueClickListener(
        private val dialog: Dialog?
    ) : android.view.View.OnClickListener {
        override fun onClick(v: android.view.View) {
            dialog?.dismiss()
        }
    }

    /**
     * 添加书签的入口 (列表尾部)
     */
    private fun addFootToHomeBookmarkList() {
        // Footer tile placed after the bookmarks; its click opens the editor for a new bookmark.
        val view = View.inflate(context, R.layout.item_homebookmark, null)
        view.findViewById<TextView>(R.id.item_homebookmark_text).text = "添加"
        view.findViewById<ImageView>(R.id.image)
            .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_add_circle))
        view.setOnClickListener(AddFootClickListener(this))
        homeBookmarkAdapter?.setFooterView(view)
    }

    inner class AddFootClickListener(
        private val fragment: HomeMainFragment
    ) : android.view.View.OnClickListener {
        override fun onClick(v: android.view.View) {
            // A new bookmark, whose 保存到 list offers 主页书签; the saved tile comes back as a HomeBookmarkAddEvent.
            fragment.startActivity(Intent(v.context, BookMarkEditActivity::class.java).putExtra(BookMarkEditActivity.NEW_BOOKMARK_KEY, true))
        }
    }

    /** Opens a folder tile's bookmarks; one tapped there loads like a tile. */
    private val folderPopWindow: HomeFolderPopWindow by lazy {
        // Lazy, so the pop window is built on the first folder tap, when requireContext is
        // available. Its drag events are ignored.
        HomeFolderPopWindow(requireContext(), object : CommonRecyclerAdapter.OnItemClickListener<HomeBookmarkBean> {
            override fun onItemClick(i: Int, homeBookmarkBean: HomeBookmarkBean) {
                folderPopWindow.dismiss()
                browserController?.loadUrl(homeBookmarkBean.serverUrl)
            }

            override fun onItemLongClick(i: Int, homeBookmarkBean: HomeBookmarkBean) {}
        }, object : SimpleItemTouchHelperCallback.ItemEventListener {
            override fun onItemOnTouchUp(location: IntArray) {}
            override fun onMoveViewMiss() {}
        })
    }

    /**
     * Scans every bookmark row, deleted ones included, and returns one above the largest
     * sortingNum, never less than 1. Values 3 and 5 give 6, and an empty table gives 1.
     */
    private fun getNextMaxBookMarkSortNum(): Int {
        var maxSortingNum = 0
        val daoSession = DBManager.daoSession!!
        val queryBuilder = daoSession.homeBookmarkBeanDao.queryBuilder()
        val list = queryBuilder.build().list()
        for (item in list) {
            if (item.sortingNum > maxSortingNum) {
                maxSortingNum = item.sortingNum
            }
        }
        return maxSortingNum + 1
    }

    /**
     * Returns one below the smallest sortingNum, never more than -1. Values -2 and 4 give -3, and
     * an empty table gives -1. addHomeBookmark uses it to put new server feature tiles before all
     * others.
     */
    private fun getNextMinBookMarkSortNum(): Int {
        var maxSortingNum = 0
        val daoSession = DBManager.daoSession!!
        val queryBuilder = daoSession.homeBookmarkBeanDao.queryBuilder()
        val list = queryBuilder.build().list()
        for (item in list) {
            if (item.sortingNum < maxSortingNum) {
                maxSortingNum = item.sortingNum
            }
        }
        return maxSortingNum - 1
    }

    /**
     * Both grids get four columns, a 15dp item decoration and setScrollEnabled(false). Change
     * animations are turned off so notifyItemChanged redraws a tile without a cross-fade. Only the
     * main grid gets drag support and the add footer.
     */
    private fun initData() {
        val homeSortGridLayoutManager =
            MyGridLayoutManager(requireContext(), 4).apply {
                setScrollEnabled(false)
            }
        requireView().findViewById<RecyclerView>(R.id.homeBookmarkList).layoutManager =
            homeSortGridLayoutManager

        requireView().findViewById<RecyclerView>(R.id.homeBookmarkList).addItemDecoration(
            DefaultItemDecoration(
                requireContext().dip2px(15)
            )
        )
        homeBookmarkAdapter = HomeBookmarkAdapter(requireContext(), homeBookmarkBeanList)
        requireView().findViewById<RecyclerView>(R.id.homeBookmarkList).adapter = homeBookmarkAdapter
        val itemAnimator =
            requireView().findViewById<RecyclerView>(R.id.homeBookmarkList).itemAnimator as SimpleItemAnimator
        itemAnimator.supportsChangeAnimations = false
        addFootToHomeBookmarkList()

        val commonSortGridLayoutManager =
            MyGridLayoutManager(requireContext(), 4).apply {
                setScrollEnabled(false)
            }
        requireView().findViewById<RecyclerView>(R.id.commonHomeBookmarkList).layoutManager =
            commonSortGridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.commonHomeBookmarkList).addItemDecoration(
            DefaultItemDecoration(
                requireContext().dip2px(15)
            )
        )
        commonBookmarkAdapter = HomeBookmarkAdapter(requireContext(), commonBookmarkBeanList)
        requireView().findViewById<RecyclerView>(R.id.commonHomeBookmarkList).adapter =
            commonBookmarkAdapter
        val itemAnimator1 =
            requireView().findViewById<RecyclerView>(R.id.commonHomeBookmarkList).itemAnimator as SimpleItemAnimator
        itemAnimator1.supportsChangeAnimations = false
        //初始化滑动TouchHelper
        itemTouchHelperCallback = SimpleItemTouchHelperCallback(homeBookmarkAdapter!!)
        val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback!!)
        itemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.homeBookmarkList))
        itemTouchHelperCallback?.setItemEventListener(object :
            SimpleItemTouchHelperCallback.ItemEventListener {
            // When the pressed tile has channelFlag2 "1" but is not a server feature, no menu
            // opens. Otherwise the menu opens only when mainMarkDialogShowing() yields null, which
            // includes the case where homeMarkEditDialog hasn't been created yet.
            override fun onItemOnTouchUp(location: IntArray) {
                if (currentEditBookmarkBean?.channelFlag2 == "1" && !currentEditBookmarkBean?.isServerFeature!!) {
                    return
                }
                if (homeMarkEditDialog?.mainMarkDialogShowing() == null) {
                    this@HomeMainFragment.showWebMenuDialog(location)
                }
            }

            override fun onMoveViewMiss() {
                homeMarkEditDialog?.missDialog()
            }

        })
        /*监听 item 点击事件 打开web行为*/
        this.homeBookmarkAdapter?.setOnItemClickListener(object :
            CommonRecyclerAdapter.OnItemClickListener<HomeBookmarkBean> {
            // Order matters. Novel tiles open read mode and folder tiles open the pop window
            // before the id switch. The three fixed ids open the history, file manager and
            // bookshelf screens, and any other tile loads its serverUrl.
            override fun onItemClick(i: Int, homeBookmarkBean: HomeBookmarkBean) {
                GAManager.Builder().setCategory("默认站点点击-新").setAction("第一屏默认名站")
                    .setLabel(homeBookmarkBean.serverUrl + homeBookmarkBean.serverName)
                    .submit() //统计click home url item
                if (homeBookmarkBean.type == HomeBookmarkType.NovelBookmark.name) {
                    browserController?.enterReadMode(homeBookmarkBean)
                    return
                }
                if (homeBookmarkBean.type == HomeBookmarkType.Folder.name) {
                    // The pop window is anchored to the tapped tile's view; if no holder is laid
                    // out for position i, nothing opens.
                    requireView().findViewById<RecyclerView>(R.id.homeBookmarkList).findViewHolderForAdapterPosition(i)
                        ?.let { folderPopWindow.showFromTop(it.itemView, homeBookmarkBean) }
                    return
                }
                when (homeBookmarkBean.id) {
                    6666666662L -> {
                        browserController?.toCollectAndHistoryActivity()
                    }
                    6666666663L -> {
                        FileManagerActivity.start(activity!!)
                    }
                    6666666661L -> {
                        browserController?.toBookShelfActivity()
                    }
                    else -> {
                        browserController?.loadUrl(homeBookmarkBean.serverUrl)
                        //收藏主页埋点
                        GAManager.Builder().setCategory(resources.getString(R.string.ga_category_collection))
                            .setAction("点击收藏主页")
                            .setLabel(homeBookmarkBean.serverName + "\n" + homeBookmarkBean.serverUrl)
                            .submit()
                    }
                }
            }

            // Stores the tile first because showWebMenuDialog(location) picks its flag and
            // callbacks from currentEditBookmarkBean.
            override fun onItemLongClick(i: Int, homeBookmarkBean: HomeBookmarkBean) {
                currentEditBookmarkBean = homeBookmarkBean
                val intArray = homeBookmarkAdapter!!.iconLocation
                this@HomeMainFragment.showWebMenuDialog(intArray)
                //统计 长按移动
                GAManager.Builder()
                    .setCategory(context!!.getString(R.string.ga_click_local_main_url))
                    .setAction(context!!.getString(R.string.ga_click_local_main_move))
                    .setLabel(homeBookmarkBean.serverUrl.toString())
                    .submit()
            }

        })

        //监听 本地书签 删除
        homeBookmarkAdapter?.setOnDeleteListener(object : HomeBookmarkAdapter.OnDeleteListener {
            // Soft-deletes the row and starts a sync; this listener does not remove the tile from
            // the grid itself.
            override fun onDelete(bookMark: HomeBookmarkBean) {
                GAManager.Builder()
                    .setCategory(context!!.getString(R.string.ga_click_local_main_url))
                    .setAction(context!!.getString(R.string.ga_click_local_main_delete))
                    .setLabel(bookMark.serverUrl.toString())
                    .submit()
                deleteHomeBookmark(bookMark)
            }
        })

        commonBookmarkAdapter?.setOnItemClickListener(object : CommonRecyclerAdapter.OnItemClickListener<HomeBookmarkBean> {
            override fun onItemClick(i: Int, homeBookmarkBean: HomeBookmarkBean) {
                browserController?.loadUrl(homeBookmarkBean.serverUrl)
            }

            // A long press on a most-visited tile vibrates for 50ms and opens the menu with flag 1
            // at the adapter's icon location.
            override fun onItemLongClick(i: Int, homeBookmarkBean: HomeBookmarkBean) {
                ((context as Activity).getSystemService("vibrator") as Vibrator).vibrate(50)
                val intArray = commonBookmarkAdapter!!.iconLocation
                showWebMenuDialog(
                    intArray[0],
                    intArray[1],
                    1,
                    object : HomeBookMarkEdit.MenuClickCallback {
                        override fun onHomeBkDeleteClick(integer: Int?) {
                            val daoSession = DBManager.daoSession!!
                            // Hard-deletes the bookmark row, then sets the matching history row
                            // back to browseNum 1 and toHome 0. That puts it under the 10-visit
                            // threshold, so it is copied again only after further browsing. The
                            // box is hidden in a posted runnable once the grid is empty.
                            daoSession.homeBookmarkBeanDao.delete(homeBookmarkBean)
                            val webHistoryBeanList =
                                DaoHelper
                                    .queryBuilder(daoSession.webHistoryBeanDao)
                                    .where(WebHistoryBeanDao.Properties.Url.eq(homeBookmarkBean.serverUrl as Any?))
                                    .list()
                            if (webHistoryBeanList.size >= 1) {
                                webHistoryBeanList[0].browseNum = 1
                                webHistoryBeanList[0].toHome = 0
                                DaoHelper.save(daoSession.webHistoryBeanDao, webHistoryBeanList[0])
                            }
                            commonBookmarkAdapter?.removeItem(homeBookmarkBean)
                            if (commonBookmarkAdapter!!.datas.isEmpty()) {
                                requireView().findViewById<LinearLayout>(R.id.commonHomeBookmarkBox)
                                    .post {
                                        requireView().findViewById<LinearLayout>(R.id.commonHomeBookmarkBox).visibility =
                                            android.view.View.GONE
                                    }
                            }
                        }
                        override fun onHomeBkEditClick() {
                            //从常用网址进入编辑的
                            val bundle = Bundle()
                            // Passes the tile id with from "most"; nothing opens without a
                            // context.
                            bundle.putLong("id", homeBookmarkBean.id!!)
                            bundle.putString("from", "most")
                            context?.let {
                                val intent = Intent(it, BookMarkEditActivity::class.java)
                                intent.putExtras(bundle)
                                (context as? Activity)?.startActivityForResult(intent, reqEditWebsite)
                            }
                        }
                    })
            }
        })
    }

    /**
     * A BookmarkRefreshEvent with isReload rereads the main grid from the database; otherwise both
     * grids are only redrawn. Both subscribers run on the main thread because they touch views.
     */
    private fun initEvent() {
        notifyEvent = RxBus.observe(BookmarkRefreshEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                if (it.isReload) {
                    loadHomeBookmarkData()
                } else {
                    notifyHomeListView()
                }
            })
        // A page added to the home page from the menu shows on the grid at once.
        updateEvent = RxBus.observe(BookmarkUpdateEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { addHomeBookmark(it.bean) }
    }

    /**
     * Presenters are made before the view setup because later callbacks use them.
     * loadHomeBookmarks runs last, so getHomeBookmarkSuccess finds homeBookmarkAdapter already
     * created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        syncCloudPresenter = CloudSyncPresenter(this)
        this.homeBookmarkPresenter = HomeBookmarkPresenter(this)

        initView()
        initData()
        initEvent()
        this.homeBookmarkPresenter?.loadHomeBookmarks()
    }

    /**
     * Empty: these contract and controller callbacks need no action on this screen.
     */
    override fun syncCloudDataStart() {
    }

    override fun getHomeBookmarkStart() {
    }

    override fun onTopScroll(scrollY: Float, isHomePage: Boolean) {
    }

    override fun setNesViewpagerIsTop(isBottom: Boolean) {

    }

    override fun syncCloudDataFail(status: String, msg: String) {
    }

    override fun getHomeBookmarkFail(status: String, msg: String) {

    }

    override fun onScrollEnable(enable: Boolean) {
    }

    override fun onViewpagerHeightChanged() {
    }

    /**
     * After a sync, both grids are rebuilt from the database.
     */
    override fun syncCloudDataSuccess() {
        this.loadHomeBookmarkData()
        this.loadCommonBookMarkData()
    }

    /**
     * 从数据库中加载书签
     */
    fun loadHomeBookmarkData() {
        // The main grid shows rows with From 1, 2 or 4, not deleted, and CF_TAG null or not "0".
        // Rows whose ACTION is NULL fail the notEq test in SQL and are left out. The adapter is
        // sorted after filling, and the scroll check is posted to the scroll view.
        homeBookmarkAdapter?.clear()
        val daoSession = DBManager.daoSession!!
        val queryBuilder = daoSession.homeBookmarkBeanDao.queryBuilder()
            .where(
                HomeBookmarkBeanDao.Properties.From.`in`(
                    1,
                    2,
                    4
                ),
                HomeBookmarkBeanDao.Properties.Action.notEq("del"),
                // A tile with no tag (a folder, a page added from history, a novel) is shown too.
                WhereCondition.StringCondition("(CF_TAG IS NULL OR CF_TAG != ?)", "0")
            )
        val commonList = queryBuilder.build().list()
        homeBookmarkAdapter?.addMoreDatas(commonList)
        homeBookmarkAdapter?.sort()
        view?.findViewById<NestedScrollView>(R.id.navigationSiteList)?.post {
            setAppBarLayoutScrollEnable(false)
        }
    }

    /**
     * 刷新布局
     */
    fun notifyHomeListView() {
        // Redraws both grids from their current lists without reading the database.
        homeBookmarkAdapter?.notifyDataSetChanged()
        commonBookmarkAdapter?.notifyDataSetChanged()
    }

    /**
     * 去除默认书签
     */
    fun removeLocalDefaultMark() {
        // Returns at once once isDefaultMarkRemoved() reports true, which setDefaultMarkRemoved()
        // arranges after the first run. The run deletes rows whose ServerImage matches the given
        // prefix, except those with CfTag "shortCut", and clears the main grid for the caller to
        // refill.
        if (SettingsManager.isDefaultMarkRemoved()) {
            return
        }
        homeBookmarkAdapter?.clear()
        val daoSession = DBManager.daoSession!!
        val bookmarkQueryBuild = DaoHelper
            .queryBuilder(daoSession.homeBookmarkBeanDao)
            .where(
                HomeBookmarkBeanDao.Properties.ServerImage.like("http://img.bookmark.example%"),
                HomeBookmarkBeanDao.Properties.CfTag.notEq("shortCut")
            )
        val bookmarkQueryList = bookmarkQueryBuild.list()
        DaoHelper.deleteList(daoSession.homeBookmarkBeanDao, bookmarkQueryList)
        SettingsManager.setDefaultMarkRemoved()
    }

    fun restoreScrollView() {
        // Expands the app bar fully.
        requireView().findViewById<AppBarLayout>(R.id.homeMainAppBar).setExpanded(true)
    }

    /**
     * Returns the first row with this serverId, or null when there is none.
     */
    private fun findLocalDataByServerId(serverId: String): HomeBookmarkBean? {
        val daoSession = DBManager.daoSession!!
        val homeBookmarkBeanByServerIdQueryBuild = DaoHelper
            .queryBuilder(daoSession.homeBookmarkBeanDao)
            .where(HomeBookmarkBeanDao.Properties.ServerId.eq(serverId as Any?))
        val homeBookmarkBeanServerList = homeBookmarkBeanByServerIdQueryBuild.list()
        return if (homeBookmarkBeanServerList != null && homeBookmarkBeanServerList.size > 0) {
            homeBookmarkBeanServerList[0]
        } else {
            null
        }
    }

    /**
     *  设置 主页Bookmark List是否需要滚动 (内部处理数据)
     */
    fun setAppBarLayoutScrollEnable(isForcedSetting: Boolean = false) {
        // Exits when the fragment has no view. The check is posted to the scroll view so
        // canScrollVertically reflects the laid-out content.
        val layout = view?.findViewById<CollapsingToolbarLayout>(R.id.hpmeCollapsing)
            ?: return
        val layoutParams = layout.layoutParams

        if (layoutParams is AppBarLayout.LayoutParams) {
            requireView().findViewById<NestedScrollView>(R.id.navigationSiteList).post {
                val scrollEnabled = requireView().findViewById<NestedScrollView>(R.id.navigationSiteList).canScrollVertically(1)
                        || requireView().findViewById<NestedScrollView>(R.id.navigationSiteList).canScrollVertically(-1)
                // The app bar is locked only when the list can't scroll either way, the call isn't
                // forced and isBookmarkListScrolled is false. Then scrollFlags 0 pins it and
                // restoreScrollView re-expands it. In every other case scroll and snap are set.
                if (!scrollEnabled && !isForcedSetting && !isBookmarkListScrolled()) {
                    layoutParams.scrollFlags = 0
                    restoreScrollView()
                } else {
                    layoutParams.scrollFlags =
                        AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
                }
                // Reassigning layoutParams makes the view apply the changed scroll flags.
                requireView().findViewById<CollapsingToolbarLayout>(R.id.hpmeCollapsing).layoutParams =
                    layoutParams
                logDebug("setAppBarLayoutScrollEnable", "scrollEnable:$scrollEnabled")
            }
        }
    }


    /**
     * 删除主页listView中的数据
     *
     * @param localData item
     */
    private fun deleteHomeBookmark(localData: HomeBookmarkBean) {
        // Soft delete: the row stays, with action "del" and updateTime in whole seconds as text,
        // e.g. 1700000000123 ms becomes "1700000000". loadHomeBookmarkData then skips it, and
        // syncCloudData asks the presenter to sync.
        localData.action = "del"
        localData.updateTime = (System.currentTimeMillis() / 1000).toString()
        val daoSession = DBManager.daoSession!!
        DaoHelper.save(daoSession.homeBookmarkBeanDao, localData)
        syncCloudPresenter?.syncCloudData()
    }

    /**
     * 滚动事件回调
     */
    fun setOnScrollCallback(callBackParam: (Float) -> Unit) {
        // Only one callback is kept; a second call replaces the first.
        scrollCallback = callBackParam
    }

    /**
     * Merges server tiles into the bookmark table, then rebuilds the main grid with the same
     * filter as loadHomeBookmarkData. Returns at once when the fragment isn't attached.
     */
    override fun getHomeBookmarkSuccess(dataList: List<HomeWebSiteDate>) {
        if (!this.isAdded) {
            return
        }
        homeBookmarkAdapter?.clear()
        val daoSession = DBManager.daoSession!!
        //去除前期默认书签
        removeLocalDefaultMark()
        for (i in 0 until dataList.size) {
            val serverData = dataList[i]
            // Each server item matches a local row by serverId, or starts a new row.
            var localData = findLocalDataByServerId(serverData.id)
            if (localData == null) {
                localData = HomeBookmarkBean()
            }
            // Rows with seeAgo set or action "del" keep their local fields. Others take the server
            // values, plus from 1, editState 2, cfTag "1", an empty action and the current time as
            // add and update time.
            if (!localData.seeAgo && localData.action != "del") {
                localData.userWebID = hashString(serverData.webUrl, true).toString()
                localData.serverId = serverData.id
                localData.serverUrl = serverData.webUrl
                localData.serverName = serverData.webName
                localData.serverImage = serverData.logo
                localData.editState = 2
                localData.cfTag = "1"
                val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS")
                val nowDate = fmt.format(Date())
                localData.addTime = nowDate
                localData.updateTime = nowDate
                localData.from = 1
                localData.channelFlag2 = serverData.channelFlag2
                // A tile counts as a server feature exactly when its channelFlag2 is "1".
                localData.isServerFeature = serverData.channelFlag2 == "1"
                localData.action = ""
                localData.isHot = serverData.isHot
            }

            // With server features turned off in settings, such a row is saved with cfTag "0",
            // which the grid query excludes. This also applies to rows that kept their local
            // fields above.
            if (localData.isServerFeature && !SettingsManager.isShowServerFeature()) {
                localData.cfTag = "0"
                localData.action = "delete"
            }
            val daoSession = DBManager.daoSession!!
            DaoHelper.save(daoSession.homeBookmarkBeanDao, localData)
        }

        val queryBuild = DaoHelper
            .queryBuilder(daoSession.homeBookmarkBeanDao)
            .where(
                HomeBookmarkBeanDao.Properties.From.`in`(
                    1,
                    2,
                    4
                ),
                HomeBookmarkBeanDao.Properties.Action.notEq("del"),
                // A tile with no tag (a folder, a page added from history, a novel) is shown too.
                WhereCondition.StringCondition("(CF_TAG IS NULL OR CF_TAG != ?)", "0")
            )
        val commonList = queryBuild.list()

        startSyncThread()
        homeBookmarkAdapter?.let {
            // The adapter is told server data has arrived before it is filled and sorted.
            it.setServerDataLoaded(true)
        }
        homeBookmarkAdapter?.addMoreDatas(commonList)
        homeBookmarkAdapter?.sort()
        setAppBarLayoutScrollEnable(false)
    }


    /**
     * Synchronized on the fragment. The dialog is created once with the fragment's context, and
     * every call sets the new callback before showing, so menu clicks go to the latest listener.
     */
    @Synchronized
    private fun showWebMenuDialog(
        left: Int,
        top: Int,
        flag: Int,
        listener: HomeBookMarkEdit.MenuClickCallback
    ) {
        if (homeMarkEditDialog == null) {
            homeMarkEditDialog = HomeBookMarkEdit(context!!)
        }
        homeMarkEditDialog!!.setWebMenuClickCallback(listener)
        homeMarkEditDialog!!.showDialog(left, top, flag)
    }


    /**
     * Applies the result of the bookmark edit screen; without an "id" extra only the scroll check
     * runs. isCommonBookMark picks the grid. Type 1 renames: name and url replace the tile's. Any
     * other type removes the tile.
     */
    fun onActivityResultData(data: Intent) {
        val Extra = data.extras
        if (Extra != null && Extra.containsKey("id")) {
            val id = Extra.getLong("id")
            val name = Extra.getString("name")
            if (Extra.getBoolean("isCommonBookMark")) {
                commonBookmarkAdapter?.datas?.let {
                    // Matches are gathered first so removeItem doesn't change the list being
                    // looped over.
                    val listEdit = ArrayList<HomeBookmarkBean>()
                    for (homeBookmarkBean in it) {
                        if (homeBookmarkBean.id == id) {
                            listEdit.add(homeBookmarkBean)
                        }
                    }

                    for (homeBookmarkBean in listEdit) {
                        // In the most-visited grid the change is made only in memory; no row is
                        // saved here.
                        if (Extra.getInt("type") == 1) {
                            homeBookmarkBean.serverName = name
                            homeBookmarkBean.serverUrl = Extra.getString("url")
                        } else {
                            commonBookmarkAdapter?.removeItem(homeBookmarkBean)
                            if (commonBookmarkAdapter!!.datas.isEmpty()) {
                                requireView().findViewById<LinearLayout>(R.id.commonHomeBookmarkBox)
                                    .post {
                                        requireView().findViewById<LinearLayout>(R.id.commonHomeBookmarkBox).visibility =
                                            android.view.View.GONE
                                    }
                            }
                        }
                        view?.findViewById<RecyclerView>(R.id.homeBookmarkList)?.post {
                            commonBookmarkAdapter?.notifyDataSetChanged()
                        }
                    }
                }

            } else {
                homeBookmarkAdapter?.datas?.let {
                    val listEdit = ArrayList<HomeBookmarkBean>()
                    for (homeBookmarkBean in it) {
                        if (homeBookmarkBean.id == id) {
                            listEdit.add(homeBookmarkBean)
                        }
                    }

                    for (homeBookmarkBean in listEdit) {
                        // In the main grid a rename also copies isSeeAgo and redraws that one
                        // tile. Any other type marks the row "del" and saves it without starting a
                        // sync.
                        if (Extra.getInt("type") == 1) {
                            homeBookmarkBean.serverName = name
                            homeBookmarkBean.serverUrl = Extra.getString("url")
                            homeBookmarkBean.seeAgo = Extra.getBoolean("isSeeAgo")
                            homeBookmarkAdapter?.notifyItemChanged(
                                homeBookmarkAdapter!!.datas.indexOf(
                                    homeBookmarkBean
                                )
                            )
                        } else {
                            homeBookmarkBean.action = "del"
                            val daoSession = DBManager.daoSession!!
                            DaoHelper.save(daoSession.homeBookmarkBeanDao, homeBookmarkBean)
                            homeBookmarkAdapter?.removeItem(homeBookmarkBean)
                        }
                    }
                }

            }

        }
        setAppBarLayoutScrollEnable(false)
    }

    fun addHomeBookmark(homeBookmarkBean: HomeBookmarkBean) {
        // The bean with id 6666666665 is never shown as a tile: its action either hides the
        // most-visited box or shows and reloads it. Any other bean is added to, updated in or
        // removed from the main grid, and the scroll check runs at the end.
        if (homeBookmarkBean.id != null && homeBookmarkBean.id.equals(6666666665)) {
            if (homeBookmarkBean.action == "del") {
                view?.findViewById<LinearLayout>(R.id.commonHomeBookmarkBox)?.visibility = android.view.View.GONE
            } else {
                showMostVisitedSite()
                //更新tOP数据
                loadCommonBookMarkData()
            }
            setAppBarLayoutScrollEnable(false)
        } else {
            homeBookmarkAdapter?.also { addAdapter ->
                val daoSession = DBManager.daoSession!!
                // A deleted bean is handled only if a tile with its id is on the grid. A
                // channelFlag2 "1" bean is saved with action "" and cfTag "0", so it stays in the
                // table while the grid query skips it. Other beans are saved as "del". The grid's
                // tile with that id is then removed.
                if (homeBookmarkBean.action == "del") {
                    var needUpdate = false
                    for (tempHomeBookmarkBean in addAdapter.datas) {
                        if (tempHomeBookmarkBean.id == homeBookmarkBean.id) {
                            needUpdate = true
                            break
                        }
                    }

                    if (needUpdate) {
                        if (homeBookmarkBean.channelFlag2 == "1") {
                            homeBookmarkBean.action = ""
                            homeBookmarkBean.cfTag = "0"

                        }
                        DaoHelper.save(daoSession.homeBookmarkBeanDao, homeBookmarkBean)
                        //需要更新列表中的数据
                        addAdapter.removeItem(addAdapter.datas.first { it.id == homeBookmarkBean.id })
                    }
                } else {
                    // Duplicates are detected by serverUrl. A new server feature with from 1 goes
                    // first, with a sortingNum below every row, e.g. -3 when the least is -2. Any
                    // other new tile goes last, with a sortingNum above every row.
                    var needAdd = true
                    for (tempHomeBookmarkBean in addAdapter.datas) {
                        if (tempHomeBookmarkBean.serverUrl == homeBookmarkBean.serverUrl) {
                            needAdd = false
                            break
                        }
                    }
                    if (needAdd) { //本地数据不存在
                        val dataIndex: Int
                        if (homeBookmarkBean.from == 1 && homeBookmarkBean.isServerFeature) {
                            homeBookmarkBean.sortingNum = getNextMinBookMarkSortNum()
                            dataIndex = 0
                        } else {
                            dataIndex = addAdapter.datas.size
                            homeBookmarkBean.sortingNum = getNextMaxBookMarkSortNum()
                        }

                        // A bean tagged "666666666" is added with its fields unchanged. A
                        // channelFlag2 "1" bean other than a shortcut gets action "" and cfTag
                        // "1", so the grid query shows it.
                        if (!homeBookmarkBean.cfTag.isNullOrEmpty() && homeBookmarkBean.cfTag == "666666666") {
                            addAdapter.addItem(dataIndex, homeBookmarkBean)
                        } else {
                            if (homeBookmarkBean.channelFlag2 == "1" && homeBookmarkBean.cfTag != "shortCut") {
                                homeBookmarkBean.action = ""
                                homeBookmarkBean.cfTag = "1"
                            }
                            addAdapter.addItem(dataIndex, homeBookmarkBean)
                        }

                        // The new tile comes with its id set (the shortcuts' fixed ids, a novel's),
                        // so it is inserted: save would update a row that isn't there.
                        DaoHelper.insertOrReplace(daoSession.homeBookmarkBeanDao, homeBookmarkBean)
                    } else if (homeBookmarkBean.action == "edit" && homeBookmarkBean.type == HomeBookmarkType.NovelBookmark.name) {
                        //一本书只能创建一个快捷方式
                        val isExist = addAdapter.datas.any { it.bookId == homeBookmarkBean.bookId }
                        // For a novel edit whose URL is already on the grid, the tile with the
                        // same bookId is updated in place. When no tile has that bookId, a new one
                        // is added at the end.
                        if (isExist) {
                            addAdapter.datas.filter { it.bookId == homeBookmarkBean.bookId }
                                .firstOrNull()?.let {
                                    it.serverUrl = homeBookmarkBean.serverUrl
                                    it.serverName = homeBookmarkBean.serverName
                                    it.updateTime = homeBookmarkBean.updateTime
                                    homeBookmarkAdapter?.notifyItemChanged(addAdapter.datas.indexOf(it))
                                    // The grid's object only gets url, name and update time, while
                                    // the incoming bean is the one saved.
                                    DaoHelper.save(daoSession.homeBookmarkBeanDao, homeBookmarkBean)
                                }
                        } else {
                            //创建
                            val dataIndex1: Int = addAdapter.datas.size
                            homeBookmarkBean.sortingNum = getNextMaxBookMarkSortNum()
                            addAdapter.addItem(dataIndex1, homeBookmarkBean)
                            DaoHelper.insertOrReplace(daoSession.homeBookmarkBeanDao, homeBookmarkBean)
                        }
                    }
                }
            }

            setAppBarLayoutScrollEnable(false)
        }
    }

    /**
     * Chooses the menu flag from currentEditBookmarkBean. It is 0 for a channelFlag2 "1" tile that
     * isn't a shortcut, and 7, 8 or 9 when serverName equals the file manager, novel or bookmark
     * label; otherwise it is 2. The first matching test wins, so a channelFlag2 "1" tile named
     * like the file manager gets 0.
     */
    fun showWebMenuDialog(location: IntArray) {
        val flag =
            if (currentEditBookmarkBean?.channelFlag2 == "1" && currentEditBookmarkBean?.cfTag != "shortCut")
                0
            else if (currentEditBookmarkBean?.serverName == getString(R.string.homesetting_filemanager))
                7
            else if (currentEditBookmarkBean?.serverName == getString(R.string.homesetting_novel))
                8 else if (currentEditBookmarkBean?.serverName == getString(R.string.homesetting_bookmark))
                9
            else
                2
        showWebMenuDialog(location[0], location[1], flag, object :
            HomeBookMarkEdit.MenuClickCallback {
            // Removes the tile and soft-deletes it with a sync. The integer the dialog passes back
            // then turns off the matching home setting; other values change no setting.
            override fun onHomeBkDeleteClick(integer: Int?) {
                homeBookmarkAdapter?.removeItem(currentEditBookmarkBean!!)
                //刷新数据库中本地数据
                deleteHomeBookmark(currentEditBookmarkBean!!)
                when (integer) {
                    0 -> {
                        SettingsManager.setShowServerFeature(false)
                    }
                    7 -> {
                        SettingsManager.setShowFileManager(false)
                    }
                    8 -> {
                        SettingsManager.setShowNovel(false)
                    }
                    9 -> {
                        SettingsManager.setShowBookmark(false)
                    }
                }
            }

            override fun onHomeBkEditClick() {
                // Flags 0, 7, 8 and 9 open the home page settings instead of the edit screen.
                when (flag) {
                    0 -> {
                      openHomePageSetting()
                    }
                    7 -> {
                        openHomePageSetting()
                    }
                    8 -> {
                        openHomePageSetting()
                    }
                    9 -> {
                        openHomePageSetting()
                    }
                    else -> {
                        // A folder tile is renamed in the folder screen.
                        if (currentEditBookmarkBean?.type == HomeBookmarkType.Folder.name) {
                            addFragment(requireActivity(), android.R.id.content, HomeBookmarkFolderFragment(currentEditBookmarkBean!!, true) { loadHomeBookmarkData() })
                            return
                        }
                        val bundle = Bundle()
                        // Without an id or a context nothing opens. A non-Activity context needs
                        // FLAG_ACTIVITY_NEW_TASK. With reqEditWebsite at -1, or without an
                        // Activity, the screen starts without a result.
                        bundle.putLong("id", currentEditBookmarkBean?.id ?: return)
                        bundle.putString("from", "home")
                        val currentContext = context ?: return
                        val intent = Intent(currentContext, BookMarkEditActivity::class.java)
                        intent.putExtras(bundle)
                        val isActivity = currentContext is Activity
                        if (!isActivity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        if (reqEditWebsite == -1) {
                            currentContext.startActivity(intent)
                            return
                        }
                        if (isActivity) {
                            (currentContext as Activity).startActivityForResult(intent, reqEditWebsite)
                            return
                        }
                        currentContext.startActivity(intent)
                    }
                }
            }

            override fun onHomeBkFolderClick() {
                // The tile is put into a new folder, named in the folder screen; a folder stays as it is.
                val tile = currentEditBookmarkBean?.takeIf { it.type != HomeBookmarkType.Folder.name } ?: return
                addFragment(requireActivity(), android.R.id.content, HomeBookmarkFolderFragment(tile, false) { loadHomeBookmarkData() })
            }

        })
    }

    /**
     * Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so the
     * flag is added in that case.
     */
    private fun openHomePageSetting() {
        val currentContext = context ?: return
        val intent = Intent(currentContext, HomePageSettingActivity::class.java)
        if (currentContext !is Activity){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        currentContext.startActivity(intent)
    }

    /**
     * May be null; every navigation call here uses ?., so taps then do nothing.
     */
    fun setBrowserController(controller: SharkBrowserController?) {
        browserController = controller
    }

}
