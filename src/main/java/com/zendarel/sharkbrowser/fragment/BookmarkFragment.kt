package com.zendarel.sharkbrowser.fragment

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.TextAppearanceSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.BookMarkEditActivity
import com.zendarel.sharkbrowser.activity.BookmarkAndWebHistoryActivity
import com.zendarel.sharkbrowser.adapter.BookmarkAdapter
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.db.dao.DaoSession
import com.zendarel.sharkbrowser.db.dao.HomeBookmarkBeanDao
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.dealEmptyView
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.hideViewOnYWithAnim
import com.zendarel.sharkbrowser.ext.screenHeight
import com.zendarel.sharkbrowser.ext.screenWidth
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.ext.showViewOnYWithAnim
import com.calsavik.ext.dpToPx
import com.zendarel.sharkbrowser.event.BookmarkChangedEvent
import com.zendarel.sharkbrowser.event.OpenNewWindowEvent
import com.zendarel.sharkbrowser.event.RemoveBmItemEvent
import com.zendarel.sharkbrowser.presenter.BrowserDataOperatePresenter
import com.zendarel.sharkbrowser.widget.ScrollableViewpager
import com.zendarel.sharkbrowser.widget.browser.LoadingPopupWindow
import com.zendarel.sharkbrowser.widget.recyclerviewdraghelper.SimpleItemTouchHelperCallback
import com.calsavik.base.GAManager
import com.calsavik.base.util.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.greenrobot.greendao.query.WhereCondition
import org.jetbrains.anko.doAsync
import com.zendarel.sharkbrowser.db.DaoHelper

class BookmarkFragment : Fragment(), View.OnClickListener {

    companion object {
        const val REQUEST_EDIT_BOOKMARK = 0x1001
        const val REQUEST_EDIT_FOLDER = 0x1002
        fun newInstance(): BookmarkFragment = BookmarkFragment()
    }


    private var browserDataOperatePresenter: BrowserDataOperatePresenter? = null
    private var mMenuPopup: PopupWindow? = null
    private var mMenuPopupContentView: View? = null
    private var mCurFolder: BookmarkBean? = null
    private var mItemTouchHelperCallback: SimpleItemTouchHelperCallback? = null
    private var mDataChanged: Disposable? = null
    private var mDataRemove: Disposable? = null

    internal fun generateBookmarksHtml(): StringBuffer {
        val sb = StringBuffer()
        DBManager.daoSession?.bookmarkBeanDao?.let { dao ->
            val bookmarks = DaoHelper.queryBuilder(dao).whereOr(BookmarkBeanDao.Properties.Action.notEq("del"), BookmarkBeanDao.Properties.Action.isNull())
                    .build().list().filter {
                        it.folderID.isNullOrEmpty()
                    }
            sb.append("""<!DOCTYPE NETSCAPE-Bookmark-file-1>
<!-- This is an automatically generated file.
     It will be read and overwritten.
     DO NOT EDIT! -->
<META HTTP-EQUIV="Content-Type" CONTENT="text/html; charset=UTF-8">
<TITLE>SharkBrowser</TITLE>
<H1>Bookmarks</H1>
<DL><p>
""")
            sb.append("""<DT><H3 ADD_DATE="${System.currentTimeMillis()}" LAST_MODIFIED="${System.currentTimeMillis()}" PERSONAL_TOOLBAR_FOLDER="true">鲨鱼浏览器书签</H3>
<DL><p>
""")
            generateChildBookmarksHtml(bookmarks.toMutableList(), sb)
            sb.append("</DL><p>\r\n")
            sb.append("</DL><p>\r\n")
        }
        return sb
    }


    private fun generateChildBookmarksHtml(bookmarks: MutableList<BookmarkBean>, sb: StringBuffer) {
        val folders = bookmarks.filter { it.url.isEmpty() || it.isFolder == true }
        folders.forEach {
            sb.append("""<DT><H3 ADD_DATE="${it.saveDate}" LAST_MODIFIED="${it.saveDate}">${TextUtils.htmlEncode(it.title ?: "")}</H3>
<DL><p>
""")
            val dao = DBManager.daoSession?.bookmarkBeanDao!!
            (DaoHelper.queryByColumn(dao, BookmarkBeanDao.Properties.FolderID.columnName, it.userWebID) as? MutableList<BookmarkBean>)
                    ?.filter { child -> child.action != "del" }?.toMutableList()
                    .let { generateChildBookmarksHtml(it ?: mutableListOf(), sb) }
            sb.append("</DL><p>\r\n")
        }
        bookmarks.removeAll(folders)
        bookmarks.forEach {
            sb.append("""<DT><A HREF="${TextUtils.htmlEncode(it.url ?: "")}" ADD_DATE="${it.saveDate}" >${TextUtils.htmlEncode(it.title ?: "")}</A>
""")
        }
    }

    @Synchronized
    private fun initData() {
        val bookmarks = DBManager.daoSession!!.bookmarkBeanDao.let {
            DaoHelper.queryBuilder(it).orderDesc(BookmarkBeanDao.Properties.SaveDate)
                    .where(WhereCondition.StringCondition(" (FOLDER_ID is NULL or FOLDER_ID=\"\") and (ACTION !=\"del\" or ACTION is NULL)"))
                    .build().list()
        }
        mBookmarkAdapter?.clear()
        bookmarks.filter { it.isTop == true }.sortedBy {
            it.saveDate
        }.toList().let {
            mBookmarkAdapter?.addNewDatas(it)
        }
        bookmarks.filter { it.url == "" && it.isTop != true }.let {
            mBookmarkAdapter?.addMoreDatas(it)
        }
        bookmarks.filter { it.url != "" && it.isTop != true }.let {
            mBookmarkAdapter?.addMoreDatas(it)
        }
        this.dealEmptyView()
        (activity as? BookmarkAndWebHistoryActivity)?.checkEditable()
        mCurFolder = null
    }

    private fun registerDataChangedListener() {
        mDataChanged = RxBus.observe<BookmarkChangedEvent>(BookmarkChangedEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    initData()
                }
        mDataRemove = RxBus.observe<RemoveBmItemEvent>(RemoveBmItemEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    mBookmarkAdapter?.removeItem(it.bm)
                }
    }

    private fun showBookMark() {
        requireActivity().findViewById<RelativeLayout>(R.id.syncBox).visibility = VISIBLE
        requireActivity().findViewById<TabLayout>(R.id.tabLayout).visibility = VISIBLE
        requireActivity().findViewById<TextView>(R.id.FolderName).visibility = GONE
        activity?.findViewById<ScrollableViewpager>(R.id.viewPager)?.setScrollAble(true)
        mCurFolder = null
    }

    private fun showFolderMark() {
        activity?.findViewById<TabLayout>(R.id.tabLayout)?.visibility = GONE
        requireActivity().findViewById<TextView>(R.id.FolderName).visibility = VISIBLE
        requireActivity().findViewById<RelativeLayout>(R.id.syncBox).visibility = GONE
        activity?.findViewById<ScrollableViewpager>(R.id.viewPager)?.setScrollAble(false)
    }

    private var cachedViews: HashMap<Int, View?>? = null

    private fun findCachedView(id: Int): View? {
        if (cachedViews == null) {
            cachedViews = HashMap()
        }
        var view = cachedViews!![id]
        if (view == null) {
            val rootView = getView() ?: return null
            view = rootView.findViewById(id)
            cachedViews!![id] = view
        }
        return view
    }

    private fun dealEmptyView() {
        try {

            val emptyView = View.inflate(context, R.layout.view_bookmark_empty, null)
            emptyView.findViewById<LinearLayout>(R.id.importBookmark).setOnClickListener {
                showImportBookmarkTutorial()
            }
            (findCachedView(R.id.commonList) as RecyclerView).dealEmptyView(emptyView)
        } catch (e: Exception) {
            // 空视图设置失败时忽略
        }
    }

    private fun exportBookmark() {
        if (mBookmarkAdapter?.datas?.isEmpty() == true) {
            context?.showToast("暂无书签可以导出哦")
            return
        }
        val loading = LoadingPopupWindow.Builder()
                .setLoadingText("书签导出中...")
                .show(requireContext(), (findCachedView(R.id.rootLayout) as RelativeLayout))
        doAsync(task = ExportBookmarkTask(this, loading))
    }

    private lateinit var mView: View
    private var mBookmarkAdapter: BookmarkAdapter? = null
    private var mBookmarkBeanList: MutableList<BookmarkBean> = mutableListOf()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (!::mView.isInitialized) {
            mView = inflater.inflate(R.layout.fragment_bookmark, null)
        }
        (mView.parent as? ViewGroup).apply {
            this?.removeView(mView)
        }
        return mView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mDataChanged?.apply {
            if (!isDisposed)
                dispose()
        }
        mDataRemove?.apply {
            if (!isDisposed)
                dispose()
        }
        cachedViews?.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (findCachedView(R.id.checkAll) as TextView).setOnClickListener(this)
        (findCachedView(R.id.delete) as TextView).setOnClickListener(this)
        (findCachedView(R.id.complete) as TextView).setOnClickListener(this)
        (findCachedView(R.id.moveBookmark) as TextView).setOnClickListener(this)
        registerDataChangedListener()
        val layoutManager = LinearLayoutManager(requireContext())
        val recyclerView = findCachedView(R.id.commonList) as RecyclerView
        recyclerView.layoutManager = layoutManager
        recyclerView.isNestedScrollingEnabled = true
        mBookmarkAdapter = BookmarkAdapter(requireContext(), mBookmarkBeanList)
        (findCachedView(R.id.commonList) as RecyclerView).adapter = mBookmarkAdapter
        mItemTouchHelperCallback = SimpleItemTouchHelperCallback(mBookmarkAdapter!!).also {
            ItemTouchHelper(it).attachToRecyclerView(findCachedView(R.id.commonList) as RecyclerView?)
        }
        mItemTouchHelperCallback?.setLongPressDrag(false)

        mBookmarkAdapter?.setOperateCallback(object : BookmarkAdapter.OperateCallback {
            override fun onEditBookmark(data: BookmarkBean) {
                if (TextUtils.isEmpty(data.url)) {
                    val bundle = Bundle()
                    bundle.putLong("id", data.id)
                    bundle.putInt("type", 1)
                    val intent = Intent(requireContext(), BookMarkEditActivity::class.java)
                    intent.putExtras(bundle)
                    startActivityForResult(intent, REQUEST_EDIT_FOLDER)
                } else {
                    val bundle = Bundle()
                    bundle.putLong("id", data.id)
                    val intent = Intent(requireContext(), BookMarkEditActivity::class.java)
                    intent.putExtras(bundle)
                    startActivityForResult(intent, REQUEST_EDIT_BOOKMARK)
                }
            }

            override fun onItemClick(data: BookmarkBean) {
                if (TextUtils.isEmpty(data.url) || data.isFolder == true) {
                    //文件夹
                    clickFolder(data)
                } else {
                    //书签
                    val intent = Intent()
                    intent.putExtra("url", data.url)
                    requireActivity().apply {
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                    GAManager.Builder()
                            .setCategory(getString(R.string.ga_category_collection))
                            .setAction(getString(R.string.ga_event_collection_click))
                            .setLabel(data.title + "\n" + data.url)
                            .submit()
                }
            }

            override fun onMoveStart(data: BookmarkBean) {
                mItemTouchHelperCallback?.setLongPressDrag(true)
            }

            override fun onItemLongPress(position: Int, data: BookmarkBean) {
                // A page's row offers its menu (delete, edit, open in background); a folder's
                // long press starts the edit mode.
                if (!TextUtils.isEmpty(data.url) && data.isFolder != true) {
                    val list = findCachedView(R.id.commonList) as RecyclerView
                    val row = list.layoutManager?.findViewByPosition(position + (if (mBookmarkAdapter?.headerView != null) 1 else 0))
                    return showEditMenu(row ?: list, object : EditMenuClickListener {
                        override fun onDeleteClick() = deleteBookmark(listOf(data))
                        override fun onEditWebsiteClick() = onEditBookmark(data)
                        override fun onOpenInBackClick() {
                            RxBus.post(OpenNewWindowEvent(data.url, true))
                            context?.showToast("已在后台打开")
                        }
                    })
                }
                (activity as BookmarkAndWebHistoryActivity).enterEditMode()
            }

            @SuppressLint("SetTextI18n")
            override fun onSelectionChanged(count: Int, allSelected: Boolean) {
                if (count > 0) {
                    (findCachedView(R.id.delete) as TextView).isEnabled = true
                    (findCachedView(R.id.delete) as TextView).text = getString(R.string.delete)+"($count)"
                    (findCachedView(R.id.delete) as TextView).setTextColor(Color.parseColor("#ff4747"))
                    (findCachedView(R.id.moveBookmark) as TextView).isEnabled = true
                } else {
                    (findCachedView(R.id.delete) as TextView).isEnabled = false
                    (findCachedView(R.id.delete) as TextView).text = getString(R.string.delete)
                    (findCachedView(R.id.delete) as TextView).setTextColor(Color.parseColor("#d8d8d8"))
                    (findCachedView(R.id.moveBookmark) as TextView).isEnabled = false
                }
                (findCachedView(R.id.checkAll) as TextView).let {
                    if (allSelected) {
                        it.text = getString(R.string.cancelCheckAll)
                        it.tag = "cancelCheckAll"
                    } else {
                        it.text = getString(R.string.checkAll)
                        it.tag = "checkAll"
                    }
                }
            }

            override fun onDeleteBookmarks(dataList: MutableList<BookmarkBean>) {
                deleteBookmark(dataList.toList())
            }

            override fun onEditModeExit() {
                (activity as? BookmarkAndWebHistoryActivity)?.exitEditMode()
                mItemTouchHelperCallback?.setLongPressDrag(false)
            }
        })
        initData()
    }

    fun setEditMode(editMode: Boolean) {
        mBookmarkAdapter?.setEditMode(editMode)
        if (editMode) {
            mBookmarkAdapter?.unCheckAll()
            (findCachedView(R.id.operateBox) as LinearLayout?)?.let {
                showViewOnYWithAnim(it, 200, listener = object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                        (findCachedView(R.id.operateBox) as LinearLayout).visibility = VISIBLE
                    }
                })
            }
        } else {
            (findCachedView(R.id.operateBox) as LinearLayout?)?.let {
                hideViewOnYWithAnim(it, 200, listener = object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        (findCachedView(R.id.operateBox) as LinearLayout).visibility = GONE
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                })
            }

        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.checkAll -> {
                val checkAll = findCachedView(R.id.checkAll) as TextView
                if (checkAll.tag != null && checkAll.tag != "checkAll") {
                    mBookmarkAdapter?.unCheckAll()
                } else {
                    mBookmarkAdapter?.checkAll()
                }
            }
            R.id.delete -> mBookmarkAdapter?.deleteChecked()
            R.id.moveBookmark -> {
                BookmarkFolderSelecter().show()
            }
            R.id.complete -> {
                (activity as BookmarkAndWebHistoryActivity).exitEditMode()
                val session = DBManager.daoSession!!
                val bookmarks = DaoHelper.queryBuilder(session.bookmarkBeanDao)
                        .where(BookmarkBeanDao.Properties.Action.notEq("")).build().list()
                val homeBookmarks = DaoHelper.queryBuilder(session.homeBookmarkBeanDao)
                        .where(HomeBookmarkBeanDao.Properties.Action.notEq("")).build().list()
                if (homeBookmarks.size != 0 || bookmarks.size != 0) {
                    (activity as BookmarkAndWebHistoryActivity).syncSingeEdit2CloudData()
                }
            }
        }
    }

    fun canCreateNewFolder(): Boolean {
        mCurFolder?.let {
            return (it.folderLevel ?: 0) < 3
        }
        return true
    }

    fun canEditable(): Boolean {
        if (mBookmarkAdapter == null) {
            return false
        }
        return mBookmarkAdapter!!.datas.size > 0
    }

    fun getBookmarkAdapter(): BookmarkAdapter? = mBookmarkAdapter

    fun getCurFolder(): BookmarkBean? {
        return mCurFolder
    }

    fun onBackPressed() {
        if (mBookmarkAdapter?.isEditMode() == true) {
            (activity as? BookmarkAndWebHistoryActivity)?.exitEditMode()
            return
        }
        if (mCurFolder == null) {
            requireActivity().finish()
            return
        }
        if (mCurFolder!!.folderLevel == null || mCurFolder!!.folderLevel == 0) {
            // 加载跟目录
            showBookMark()
            initData()
            return
        }
        mCurFolder?.let {
            if ((it.folderLevel ?: 0) > 0) {
                loadFolderDatas(it.folderID)
            }
        }
    }

    fun showExportBookmarkTutorial() {
        if (!isAdded) {
            return
        }
        val dialog = Dialog(requireContext(), R.style.commonDialog)
        dialog.setContentView(R.layout.dialog_importbookmark_tutorial)
        dialog.findViewById<TextView>(R.id.cancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<TextView>(R.id.bookmarkImportTitle).let {
            it.text = requireContext().resources.getString(R.string.text_export_bookmark)
        }
        dialog.findViewById<TextView>(R.id.bookmarkImportTutorial).let {
            it.text = requireContext().resources.getString(R.string.text_exportbookmark_tutorial)
        }
        dialog.findViewById<TextView>(R.id.detailedTutorial).let {
            it.text = "开始导出"
            it.setOnClickListener {
                exportBookmark()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    fun showImportBookmarkTutorial() {
        if (!isAdded) {
            return
        }
        val dialog = Dialog(requireContext(), R.style.commonDialog)
        dialog.setContentView(R.layout.dialog_importbookmark_tutorial)
        dialog.findViewById<TextView>(R.id.cancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<TextView>(R.id.detailedTutorial).let {
            it.setOnClickListener {
                val tutorial = BookmarkImportTutorial()
                activity?.let {
                    it.addFragment(R.id.bookmarkRootLayout, tutorial)
                }
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    fun toNewBookMark() {
        val bundle = Bundle()
        bundle.putBoolean("newbookmark", true)
        bundle.putBoolean("newbookmark", true)
        val intent = Intent(activity!!, BookMarkEditActivity::class.java)
        intent.putExtras(bundle)
        startActivityForResult(intent, REQUEST_EDIT_BOOKMARK)
    }

    fun showEditMenu(anchor: View?, clickListener: EditMenuClickListener) {
        if (mMenuPopup == null) {
            mMenuPopupContentView = requireActivity().layoutInflater.inflate(R.layout.popup_bookmark_menu, null)
            mMenuPopup = PopupWindow(mMenuPopupContentView, requireContext().dpToPx(100), requireContext().dpToPx(160)).apply {
                setBackgroundDrawable(ColorDrawable())
                isFocusable = true
                isOutsideTouchable = true
                update()
            }
        }
        mMenuPopupContentView!!.findViewById<TextView>(R.id.deleteBookmark).setOnClickListener {
            clickListener.onDeleteClick()
            mMenuPopup!!.dismiss()
        }
        mMenuPopupContentView!!.findViewById<TextView>(R.id.editWebsite).setOnClickListener {
            clickListener.onEditWebsiteClick()
            mMenuPopup!!.dismiss()
        }

        mMenuPopupContentView!!.findViewById<TextView>(R.id.openInBack).setOnClickListener {
            clickListener.onOpenInBackClick()
            mMenuPopup!!.dismiss()
        }

        mMenuPopup!!.showAsDropDown(anchor, (screenWidth(requireContext()) - requireContext().dpToPx(100)) / 2, 5)
    }

    open interface EditMenuClickListener {
        fun onDeleteClick()
        fun onOpenInBackClick()
        fun onEditWebsiteClick()
    }

    fun newFolderResult(data: Intent?) {
        if (data == null) {
            return
        }
        data.extras?.let {
            if (!it.containsKey("id")) {
                return@let
            }
            val id = it.getLong("id")
            val dao = DBManager.daoSession?.bookmarkBeanDao ?: return
            val bookmarkBean = dao.load(id)
            if (mCurFolder != null && mCurFolder!!.folderLevel == null) {
                bookmarkBean.folderID = mCurFolder!!.userWebID
            } else if (mCurFolder?.folderLevel != null) {
                bookmarkBean.folderID = mCurFolder!!.userWebID
            }
            DaoHelper.save(dao, bookmarkBean)

            if (mBookmarkAdapter != null) {
                (findCachedView(R.id.commonList) as RecyclerView?)?.post {
                    mBookmarkAdapter?.addFirstItem(bookmarkBean)
                }
            }
        }
        (activity as BookmarkAndWebHistoryActivity).syncSingeEdit2CloudData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_EDIT_BOOKMARK -> {
                if (data == null) {
                    return
                }
                val extras = data.extras
                if (extras == null || !extras.containsKey("id")) {
                    return
                }
                val id = extras.getLong("id")
                val dao = DBManager.daoSession?.bookmarkBeanDao ?: return
                val bookmark = dao.load(id) ?: return
                if (extras.getBoolean("newbookmark", false)) {
                    //是新建 加载一下文件夹 插入
                    bookmark.folderID = mCurFolder?.userWebID ?: ""
                    DaoHelper.save(dao, bookmark)
                    mBookmarkAdapter?.addMoreDatas(listOf(bookmark))
                    return
                }
                //type 1删除
                if (extras.getInt("type") == 1) {
                    deleteBookmark(listOf(bookmark))
                }
                mCurFolder?.let {
                    loadFolderDatas(it.userWebID)
                    return
                }
                val bookmarkBeans = DaoHelper.queryBuilder(dao).orderDesc(BookmarkBeanDao.Properties.SaveDate)
                        .where(WhereCondition.StringCondition(" (FOLDER_ID is NULL or FOLDER_ID=\"\") and (ACTION !=\"del\" or ACTION is NULL)"))
                        .build().list()
                mBookmarkAdapter?.clear()
                bookmarkBeans.filter {
                    it.url == ""
                }.let {
                    mBookmarkAdapter?.addNewDatas(it)
                }
                bookmarkBeans.filter {
                    it.url != ""
                }.let {
                    mBookmarkAdapter?.addMoreDatas(it)
                }

            }
            REQUEST_EDIT_FOLDER -> {
                mCurFolder?.let {
                    loadFolderDatas(it.userWebID)
                } ?: kotlin.run {
                    initData()
                }
            }
        }
    }

    private fun deleteBookmark(list: List<BookmarkBean>) {
        val session = DBManager.daoSession!!
        list.forEach {
            mBookmarkAdapter?.removeItem(it)
            deleteBookmarkRecursively(session, it)
        }
        (activity as? BookmarkAndWebHistoryActivity)?.syncSingeEdit2CloudData()
        (activity as? BookmarkAndWebHistoryActivity)?.checkEditable()
        (findCachedView(R.id.commonList) as RecyclerView).dealEmptyView(R.drawable.icon_file, getString(R.string.noHistoryPrompt))
    }

    private fun deleteBookmarkRecursively(session: DaoSession, bookmark: BookmarkBean) {
        if (bookmark.isFolder == true || (bookmark.url.isNullOrEmpty() && !bookmark.userWebID.isNullOrEmpty())) {
            session.bookmarkBeanDao.run {
                queryBuilder().where(BookmarkBeanDao.Properties.FolderID.eq(bookmark.userWebID)).list()
            }?.forEach {
                deleteBookmarkRecursively(session, it)
            }
        }
        bookmark.apply {
            action = "del"
            saveDate = (System.currentTimeMillis() / 1000).toString()
        }
        DaoHelper.save(session.bookmarkBeanDao, bookmark)
    }


    private fun loadFolderDatas(folderId: String) {
        val session = DBManager.daoSession!!
        val bookmarks = session.bookmarkBeanDao.let {
            DaoHelper.queryBuilder(it).orderDesc(BookmarkBeanDao.Properties.SaveDate)
                    .where(WhereCondition.StringCondition("(FOLDER_ID=?) and (ACTION !=\"del\" or ACTION is NULL)", folderId))
                    .build().list()
        }.toMutableList()
        mBookmarkAdapter?.clear()
        var newFolderLevel = 1
        val topBookmarks = bookmarks.filter { it.isTop == true }.sortedBy {
            it.saveDate
        }.toList()
        mBookmarkAdapter?.addNewDatas(topBookmarks)
        bookmarks.removeAll(topBookmarks)
        bookmarks.filter {
            it.url.isEmpty() || it.isFolder == true
        }.let {
            mBookmarkAdapter?.addMoreDatas(it)
            bookmarks.removeAll(it)
        }
        mBookmarkAdapter?.addMoreDatas(bookmarks)
        if (mCurFolder != null) {
            newFolderLevel = mCurFolder?.folderLevel ?: 2
        }
        mCurFolder = DBManager.daoSession?.bookmarkBeanDao?.let { gen ->
            DaoHelper.queryByColumn(gen, BookmarkBeanDao.Properties.UserWebID.columnName, folderId)?.firstOrNull()
        }
        // The level counts the folders above this one (0 for a folder in the root), so back steps up.
        newFolderLevel = generateSequence(mCurFolder?.folderID) { id ->
            DaoHelper.queryByColumn(session.bookmarkBeanDao, BookmarkBeanDao.Properties.UserWebID.columnName, id).firstOrNull()?.folderID
        }.takeWhile { it.isNotEmpty() }.count()
        mCurFolder?.folderLevel = newFolderLevel
        requireActivity().findViewById<TextView>(R.id.FolderName).apply {
            mCurFolder?.title?.let {
                text = it
            }
        }
    }

    private fun clickFolder(data: BookmarkBean) {
        requireActivity().findViewById<TextView>(R.id.FolderName).apply {
            text = data.title
            showFolderMark()
        }
        loadFolderDatas(data.userWebID)
    }

    inner class BookmarkFolderSelecter : Dialog(requireContext(), R.style.commonDialog) {

        val fragment: BookmarkFragment
            get() = this@BookmarkFragment

        private val bookListFolder: BookmarkBean by lazy {
            BookmarkBean()
        }

        private fun createTitleSpan(str: String): SpannableString {
            SpannableString(str).apply {
                val colorStateList = resources.getColorStateList(R.color.mainLightColorText)
                setSpan(TextAppearanceSpan("default", Typeface.NORMAL, dpToPx(20f), colorStateList, null), 0, str.indexOf(">"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                return this
            }
        }

        private fun initFolderSelecter() {
            // 生成可选的目标文件夹列表
            findViewById<LinearLayout>(R.id.folderSelectList).also { container ->
                val dialogBookmarkList = mBookmarkAdapter?.getSelectedBookmarks() ?: return
                val folderDao = DBManager.daoSession?.bookmarkBeanDao ?: return
                val selectedFolders = mutableListOf<BookmarkBean>()
                val folderList = folderDao.queryBuilder()
                        .whereOr(BookmarkBeanDao.Properties.Url.eq(""), BookmarkBeanDao.Properties.IsFolder.eq(1))
                        .build().list()
                        .filter { it.action != "del" }
                val allFolderList = mutableListOf<BookmarkBean>()
                for (bean in folderList.filter {
                    it.folderID.isNullOrEmpty()
                }) {
                    getChildFolders(folderDao, bean, 0, allFolderList)
                }
                for (bean in dialogBookmarkList) {
                    getChildFolders(folderDao, bean, 0, selectedFolders)
                }
                val data = mutableListOf<MoveFolderData>()
                if (mCurFolder != null) {
                    data.add(MoveFolderData("书签列表", bookListFolder))
                    selectedFolders.add(mCurFolder!!)
                }
                val targetFolders = folderList.toMutableList()
                targetFolders.removeAll(selectedFolders)
                targetFolders.forEach {
                    data.add(MoveFolderData(it.title, it))
                }
                data.groupBy {
                    it.name
                }.filter {
                    it.value.size > 1
                }.forEach { (_, value) ->
                    value.forEach {
                        val parentFolder = folderDao.queryBuilder()
                                .where(BookmarkBeanDao.Properties.UserWebID.eq(it.folder.folderID)).list()
                                .firstOrNull()
                        if (parentFolder != null) {
                            data[data.indexOf(it)].name = parentFolder.title + ">" + it.name
                            return@forEach
                        }
                        data[data.indexOf(it)].name = "书签列表>" + it.name
                    }
                }
                data.forEach { folderData ->
                    TextView(context).apply {
                        if (folderData.name.contains(">")) {
                            text = createTitleSpan(folderData.name)
                        } else {
                            text = folderData.name
                        }
                        setTextColor(ContextCompat.getColor(context, R.color.mainColorText))
                        textSize = 20f
                        setPadding(dpToPx(13f), dpToPx(13f), dpToPx(13f), dpToPx(13f))
                        setOnClickListener {
                            for (bookmark in dialogBookmarkList) {
                                bookmark.folderID = folderData.folder.userWebID ?: ""
                                DaoHelper.save(folderDao, bookmark)
                            }
                            dismiss()
                            (activity as? BookmarkAndWebHistoryActivity)?.exitEditMode()
                            context.showToast("移动书签成功")
                            mCurFolder?.let {
                                loadFolderDatas(it.userWebID)
                            } ?: initData()
                        }
                        container.addView(View(context).apply { this.setBackgroundColor(ContextCompat.getColor(context, R.color.divideLineBgColor)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(0.5f)))
                        container.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    }
                }
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.dialog_bookmark_folder_selecter)
            window?.attributes.let {
                it?.gravity = Gravity.BOTTOM
            }
            window?.attributes.let {
                it?.width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            window?.attributes.let {
                it?.height = screenHeight(context)
            }
            initFolderSelecter()
            this@BookmarkFolderSelecter.findViewById<TextView>(R.id.folderSelecterCancel).setOnClickListener {
                dismiss()
            }
        }

        private fun getChildFolders(dao: BookmarkBeanDao, folder: BookmarkBean?, level: Int, list: MutableList<BookmarkBean>) {
            if (folder == null) {
                return
            }
            folder.folderLevel = level
            list.add(folder)
            if (folder.userWebID.isNullOrEmpty()) {
                return
            }
            val res = DaoHelper.queryByColumn(dao, BookmarkBeanDao.Properties.FolderID.columnName, folder.userWebID).filter {
                it.isFolder == true || it.url.isNullOrEmpty()
            }
            res.forEach {
                getChildFolders(dao, it, level + 1, list)
            }
        }
    }

    data class MoveFolderData(var name: String, var folder: BookmarkBean)

}
