/*
 * Edits one bookmark and saves it back through the DAOs: an existing list bookmark or folder, a
 * new blank list bookmark, or a home-page bookmark opened with a FROM_KEY extra. onCreate runs
 * initDB, which loads the entity named by the Intent extras, fills the name and URL fields, and
 * then has setStatusBar build the destination picker. Choosing a row in the picker sets
 * isMove2Home, move2List and folderId, and the text watchers enable the save button. The save
 * click reads those flags to update the list, move the entry between list and home page, or ask
 * before overwriting a duplicate. Each completing path posts or saves the beans, sets an Intent
 * result and calls finish.
 */
package com.zendarel.sharkbrowser.activity

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.recyclerview.widget.LinearLayoutManager

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.adapter.BookMarkFolderAdapter
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.db.dao.DaoSession
import com.zendarel.sharkbrowser.db.dao.HomeBookmarkBeanDao
import com.zendarel.sharkbrowser.event.HomeBookmarkAddEvent
import com.zendarel.sharkbrowser.ext.hashString
import com.zendarel.sharkbrowser.ext.loadImageWithDefault
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.ext.toBookMarkBean
import com.zendarel.sharkbrowser.ext.toHomeBookMarkBean
import com.zendarel.sharkbrowser.widget.CommonNoTitleDialog
import com.calsavik.base.util.RxBus

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import com.zendarel.sharkbrowser.db.DaoHelper

import kotlinx.android.synthetic.main.activity_book_mark.*

class BookMarkEditActivity : BaseActivity(), View.OnClickListener {

    // Keys of the launching Intent's extras; HOME_FROM and MOST_FROM are values of the FROM_KEY
    // extra, and the save handler compares against MOST_FROM.
    companion object {
        const val ID_KEY = "id"
        const val PARENT_ID_KEY = "parent_id"
        const val FROM_KEY = "from"
        const val NEW_BOOKMARK_KEY = "newbookmark"
        const val HOME_FROM = "home"
        const val MOST_FROM = "most"
    }

    // Created on first use by showbookmarkRepetitionDialog and reused after that; each show
    // replaces its callback and message.
    private var repetitionDialog: CommonNoTitleDialog? = null
    // Comes from the NEW_BOOKMARK_KEY extra. When true, initDB builds a blank BookmarkBean instead
    // of loading one, and saving gives it a userWebID and the action "add".
    private var isNewBookmark: Boolean = false
    // Set only by the folder picker and true only after the home entry was picked; it sends a list
    // bookmark's save down the home-page branch. Picking any other row afterwards resets it, so
    // the last pick wins.
    private var isMove2Home: Boolean = false
    // Only the folder picker writes this field, and only the home-bookmark save path reads it. A
    // value of 1 has effect only when from equals MOST_FROM; otherwise that save falls through to
    // the plain edit branch.
    private var move2List: Int = 0//0：不移动  1:移动到主页  2:移动到文件夹
    // Holds the list bookmark being edited or created. It stays null when a home bookmark is
    // loaded, which makes the list half of the save handler a no-op.
    private var editBookmark: BookmarkBean? = null
    // Loaded from the home DAO only when the FROM_KEY extra is present; null otherwise.
    private var editHomeBookmark: HomeBookmarkBean? = null
    // After initDB loads an existing bookmark, this holds the same object as editBookmark, not a
    // copy, so a field set on one is seen through the other. For a new bookmark it stays a
    // separate empty bean.
    private var oldBookMark: BookmarkBean = BookmarkBean()
    // Like oldBookMark, after loading this refers to the same object as editHomeBookmark.
    private var oldHomeBookMark: HomeBookmarkBean = HomeBookmarkBean()


    // Value of the FROM_KEY extra, or empty. The picker compares it with "home" to show a toast,
    // and the home save path compares it with MOST_FROM.
    private var from: String = ""
    // oldUrl and oldTitle are snapshots of the field text right after loading, fallbacks included.
    // The plain home edit uses them to decide whether anything changed.
    private var oldUrl: String = ""
    private var oldTitle: String = ""
    // userWebID of the folder picked as destination, or empty for the list root; it is passed to
    // toBookMarkBean when a home bookmark moves into the list.
    private var folderId: String = ""


    // Read inside a try so that a failing read of folderID leaves it empty instead of throwing.
    private var oldBookMarkParentID: String = ""

    // Returns early and leaves both beans null when there are no extras, no session or no home
    // DAO; in that case setStatusBar never runs and the picker stays empty. Otherwise it picks one
    // of three modes: new bookmark, home bookmark (FROM_KEY present), or list bookmark.
    private fun initDB() {

        val extras = intent.extras ?: return
        isNewBookmark = extras.getBoolean(NEW_BOOKMARK_KEY, false)
        if (isNewBookmark) {
            editBookmarkToolbar.title = "新建书签"
        }
        if (!extras.containsKey(ID_KEY) && !isNewBookmark)
            finish()
        // Bundle.getLong gives 0 when the key is absent, which is the case for a new bookmark;
        // that branch never uses id.
        val id = extras.getLong(ID_KEY)
        val session: DaoSession = DBManager.daoSession ?: return
        val homeDao: HomeBookmarkBeanDao? = session.homeBookmarkBeanDao
        homeDao ?: return

        if (isNewBookmark) {
            // A new bookmark is only built in memory here; nothing is written until save.
            val bookmarkBean = BookmarkBean()
            //对新建的书签信息进行初始化
            bookmarkBean.title = ""
            bookmarkBean.url = ""
            bookmarkBean.faviconUrl = ""
            // date1 keeps milliseconds with the SSSS pattern, which pads them to four digits (45
            // ms gives "0045"). classDate keeps only the day.
            val date1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").format(Date())
            val classDate = SimpleDateFormat("yyyy-MM-dd").format(Date())

            // Action strings mark row state: queries elsewhere in this class drop rows whose
            // action is "del", so "del" acts as a soft delete.
            bookmarkBean.action = "add"
            bookmarkBean.saveDate = date1
            bookmarkBean.classDate = classDate

            editBookmark = bookmarkBean
        } else if (extras.containsKey(FROM_KEY)) {
            //从主页跳转到编辑页
            from = extras.getString(FROM_KEY) ?: ""
            // The loaded home bean is also kept as oldHomeBookMark, the same reference, which the
            // move-to-list paths later mark "del".
            editHomeBookmark = homeDao.load(id)
            oldHomeBookMark = editHomeBookmark!!
            editHomeBookmark?.let {
                // Shows serverName, or the URL when the name is empty, so the field is never blank
                // for a stored bookmark that has a URL.
                bmName.setText(
                    if (it.serverName.isEmpty()) {
                        it.serverUrl
                    } else {
                        it.serverName
                    }
                )
                bmUrl.setText(it.serverUrl)
                bmIcom.loadImageWithDefault(it.serverImage, R.drawable.icon_webpage, false)
                // Selects the whole stored name so typing replaces it; with an empty name the
                // range is 0..0 and only places the cursor.
                bmName.setSelection(0, it.serverName.length)
                // Taken from the field after the fallback, so for an empty serverName oldTitle
                // equals the URL text.
                oldTitle = bmName.text.toString()
                oldUrl = bmUrl.text.toString()

            }
        } else {
            // List bookmark branch. A missing row returns before setStatusBar, which leaves the
            // fields empty.
            val bookmarkSession = DBManager.daoSession ?: return
            val bokkmadrkDao: BookmarkBeanDao? = bookmarkSession.bookmarkBeanDao
            bokkmadrkDao ?: return
            val book = bokkmadrkDao.load(id)
            book ?: return
            editBookmark = book
            oldBookMark = book
            try {
                oldBookMarkParentID = editBookmark!!.folderID
            } catch (e: Exception) {
                oldBookMarkParentID = ""
            }
            bmName.setText(
                if (editBookmark!!.title.isEmpty()) {
                    editBookmark!!.url
                } else {
                    editBookmark!!.title
                }
            )
            bmUrl.setText(editBookmark!!.url)
            // An empty URL or isFolder == true marks a folder. The URL field is hidden and the
            // folder icon is used. synchronousBrightness and getChildFolders apply the same test.
            val resID = if (editBookmark!!.url.isEmpty() || editBookmark!!.isFolder == true) {
                bmUrl.visibility = View.GONE
                R.drawable.icon_folder
            } else {
                // Only webpages get their title pre-selected; folders keep the default cursor.
                bmName.setSelection(0, editBookmark!!.title.length)
                R.drawable.icon_webpage
            }
            bmIcom.loadImageWithDefault(editBookmark!!.faviconUrl, resID, false)

            oldTitle = bmName.text.toString()
            oldUrl = bmUrl.text.toString()
        }
        // Reached only when none of the early returns above fired, so the picker is built only
        // after the entity is loaded.
        setStatusBar()

    }

    //设置收藏位置
    private fun setStatusBar() {
        if (null == editBookmark && null == editHomeBookmark)
            return
        val folders = ArrayList<BookmarkBean>()
        val disableFolders = ArrayList<BookmarkBean>()
        var allFolders: MutableList<BookmarkBean>

        // A home bookmark can always stay on the home page. A list bookmark gets the home entry
        // only when it is a webpage (non-empty URL and not a folder) or new. For example, a folder
        // with URL "" gets just the list-root entry.
        val showHomeFolder = if (null != editHomeBookmark) {
            true
        } else {
            val editUrl = editBookmark?.url ?: return
            (editUrl.isNotEmpty() && editBookmark!!.isFolder != true) || isNewBookmark
        }
        if (showHomeFolder) {
            val homeFolder = BookmarkBean()
            homeFolder.title = "主页书签"
            // These fixed folderIDs, together with the titles, are how onFolderSelected tells the
            // two synthetic rows apart from real folders.
            homeFolder.folderID = "11111111"
            folders.add(homeFolder)
        }
        val listFolder = BookmarkBean()
        listFolder.title = "列表书签"
        listFolder.folderID = "22222222"
        folders.add(listFolder)
        if (!isNewBookmark) {
            val session = DBManager.daoSession ?: return
            //所有书签文件夹 根目录
            val bookmarkDao: BookmarkBeanDao = session.bookmarkBeanDao ?: return
            // Folders are rows with isFolder true or an empty URL; soft-deleted rows are dropped
            // after the query.
            val allBook =
                bookmarkDao.queryBuilder()
                    .whereOr(
                        BookmarkBeanDao.Properties.IsFolder.eq(true),
                        BookmarkBeanDao.Properties.Url.eq("")
                    )
                    .build().list().filter { it.action != "del" }
            // 根目录下的文件夹
            val allBookMark = allBook.filter {
                //除去子书签
                it.folderID.isNullOrEmpty()
            }
            allFolders = mutableListOf()
            for (folder in allBookMark) {
                // Each root is expanded recursively, so every folder directly follows its parent
                // and carries its depth in folderLevel.
                getChildFolders(bookmarkDao, folder, 0, allFolders)
            }
            // Collects the edited bookmark itself and every folder beneath it at any depth, and
            // hands them to the adapter as the disabled set.
            if (null != editBookmark) {
                getChildFolders(
                    bookmarkDao,
                    editBookmark,
                    0,
                    disableFolders
                )
            }
            folders.addAll(allFolders)
        }

        val layoutManager = LinearLayoutManager(this)
        folderList.layoutManager = layoutManager
        folderList.isNestedScrollingEnabled = true
        val recycleAdapter = BookMarkFolderAdapter(this, folders)
        folderList.adapter = recycleAdapter
        recycleAdapter.setUnEnableFolders(disableFolders)
        recycleAdapter.setOnFolderClick(object : BookMarkFolderAdapter.OnFolderClickListener {
            // The list-root row clears the destination. The home row only sets the flags. Any
            // other row stores that folder's userWebID in both folderId and editBookmark. Each
            // non-home choice sets move2List to 2. The "edit" action set here is replaced at save
            // time.
            override fun onFolderSelected(folder: BookmarkBean) {
                if (folder.title == "列表书签" && folder.folderID == "22222222") {
                    folderId = ""
                    editBookmark?.folderID = ""
                    editBookmark?.action = "edit"
                    isMove2Home = false
                    move2List = 2
                }else if (folder.title == "主页书签" && folder.folderID == "11111111") {
                    isMove2Home = true
                    move2List = 1
                    // "home" matches HOME_FROM. The toast only informs: the flags are still set,
                    // and because from is not MOST_FROM, saving that home bookmark takes the plain
                    // edit branch.
                    if (from == "home") {
                        this@BookMarkEditActivity.showToast(
                            "当前网站已在主页，无需重复添加"
                        )
                    }
                } else {
                    isMove2Home = false
                    // A null userWebID becomes empty, which the save path handles like the list
                    // root.
                    folderId = folder.getUserWebID() ?: ""
                    move2List = 2
                    editBookmark?.folderID = folder.getUserWebID()?.toString() ?: ""
                    editBookmark?.action = "edit"
                }
            }
        })
    }

    // Save is enabled when the name is non-empty and either a URL was typed or the edited list
    // bookmark is a folder. For example, name "Work" with an empty URL works for a folder but not
    // for a webpage. A home bookmark always needs a URL, since editBookmark is null for it. Only
    // the text watchers call this, so the state before the first edit is whatever the layout sets.
    private fun synchronousBrightness() {
        if (bmName.text.isNotEmpty() && (bmUrl.text.isNotEmpty() || editBookmark?.url?.isEmpty() == true || editBookmark?.isFolder == true)) {
            saveCurrentData.isClickable = true
            saveCurrentData.isEnabled = true
        } else {
            saveCurrentData.isClickable = false
            saveCurrentData.isEnabled = false
        }
    }

    // Every exit, including save, cancel and the Up button, goes through here, so the soft
    // keyboard is hidden before the screen closes.
    override fun finish() {
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //查询输入法是否打开
        if (imm.isActive)
            imm.hideSoftInputFromWindow(bmName.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        super.finish()
    }

    // Clearing the name goes through the text watcher and disables save.
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.clearName -> {
                bmName.text.clear()
            }
            R.id.saveCurrentData -> {//更改生效
                // Repeats the name check because the button's state before any text change comes
                // from the layout, not from synchronousBrightness.
                if (bmName.text.isEmpty())
                    return
                var url: String
                if (bmUrl.text.startsWith("http")) {
                    url = bmUrl.text.toString()
                } else if (bmUrl.text.startsWith("https")) {
                    url = bmUrl.text.toString()
                } else {
                    url = "https://" + bmUrl.text.toString()
                }
                // From here the list half (editBookmark) and the home half (editHomeBookmark) both
                // run, but after a normal load only one of them is non-null.
                val session: DaoSession = DBManager.daoSession!!
                // Inside apply, a bare url means the local normalized string, because locals
                // shadow receiver members; this.url is the bean's field. title, id, action,
                // saveDate and userWebID refer to the bean.
                editBookmark?.apply {
                    if (isNewBookmark) {
                        userWebID = hashString(bmUrl.text.toString(), true).toString()
                    }
                    // List path: update in place, then return type 0 with the id, name, parentID
                    // and new-bookmark flag.
                    if (!isMove2Home) {   //在列表中更新
                        title = bmName.text.toString()
                        val intent = Intent()
                        val bundle = Bundle()
                        if (editBookmark != null) {
                            // A stored folder (empty URL and isFolder true) keeps its empty URL
                            // and gets no url extra. A new bookmark starts with an empty URL and
                            // no folder flag, so it takes the typed one.
                            if (editBookmark!!.url.isEmpty()) {
                                if (editBookmark!!.isFolder != true) {

                                    this.url = url
                                    //收藏时间
                                    saveDate = (System.currentTimeMillis() / 1000).toString()
                                    bundle.putString("url", url)
                                }
                            } else {
                                this.url = url
                                //收藏时间
                                saveDate = (System.currentTimeMillis() / 1000).toString()
                                bundle.putString("url", url)
                            }
                        }
                        action = if (isNewBookmark) "add" else "edit"
                        DaoHelper.save(session.bookmarkBeanDao, this)

                        bundle.putLong("id", id)
                        bundle.putBoolean("newbookmark", isNewBookmark)
                        bundle.putString("name", bmName.text.toString())
                        bundle.putString("parentID", editBookmark?.folderID)
                        bundle.putInt("type", 0)

                        intent.putExtras(bundle)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else {
                        // Move-to-home path. It looks up home rows by the bookmark's stored URL,
                        // not the edited text, and includes soft-deleted rows. Type 1 in the
                        // result marks a home-page outcome, and type 0 marks a list outcome.
                        val homeList = DaoHelper.queryBuilder(session.homeBookmarkBeanDao).where(
                            HomeBookmarkBeanDao.Properties.ServerUrl.eq(editBookmark!!.url)
                        ).list()
                        if (homeList.size >= 1) {

                            // The matching home row is soft-deleted, so it is revived: the list
                            // row is marked "del" and a home bean is built on that row's serverId
                            // and posted on RxBus. This method does not save the home bean.
                            if (homeList[0].action == "del") {
                                //从列表移到主页的时候防止重复
                                oldBookMark.action = "del"
                                DaoHelper.save(session.bookmarkBeanDao, oldBookMark)
                                //重新收藏标题
                                title = bmName.text.toString()
                                this.url = url
                                // Because oldBookMark is this same object, this overwrites the
                                // "del" set above in memory; the save above has already been
                                // issued.
                                action = "add"
                                //收藏时间
                                saveDate = (System.currentTimeMillis() / 1000).toString()

                                val homeBookMark = toHomeBookMarkBean(homeList[0].serverId)
                                RxBus.post(HomeBookmarkAddEvent(homeBookMark))
                                val intent = Intent()
                                val bundle = Bundle()
                                bundle.putLong("id", id)
                                bundle.putInt("type", 1)
                                intent.putExtras(bundle)
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            } else {
                                // 主页已收藏该网站
                                val message =
                                    resources.getString(R.string.dialog_isCoverBookmark)
                                showbookmarkRepetitionDialog(message,
                                    object : CommonNoTitleDialog.BtnClickCallback {
                                        override fun onCancelBtnClick(dialog: Dialog) {
                                            repetitionDialog?.dismiss()
                                        }

                                        override fun onConfirmBtnClick(dialog: Dialog) {
                                            //更新主页书签
                                            homeList[0].updateTime =
                                                (System.currentTimeMillis() / 1000).toString()
                                            homeList[0].serverName =
                                                bmName.text.toString()
                                            homeList[0].serverUrl = url
                                            homeList[0].action = "edit"
                                            DaoHelper.save(
                                                session.homeBookmarkBeanDao,
                                                homeList[0]
                                            )
                                            RxBus.post(HomeBookmarkAddEvent(homeList[0]))
                                            //删除列表书签
                                            action = "del"
                                            // this@apply is the list bookmark, not the dialog
                                            // callback.
                                            DaoHelper.save(session.bookmarkBeanDao, this@apply)

                                            val intent = Intent()
                                            val bundle = Bundle()
                                            bundle.putLong("id", id)
                                            bundle.putInt("type", 1)
                                            intent.putExtras(bundle)
                                            setResult(Activity.RESULT_OK, intent)
                                            repetitionDialog?.dismiss()
                                            finish()
                                        }

                                    })
                            }
                        } else {
                            // No home row has this URL. A new bookmark is only posted as a home
                            // bean and is never saved to the list. An existing one first has its
                            // list row marked "del".
                            if (isNewBookmark) {
                                userWebID = hashString(bmUrl.text.toString(), true).toString()
                                title = bmName.text.toString()
                                this.url = url
                                action = "add"
                                //收藏时间
                                saveDate = (System.currentTimeMillis() / 1000).toString()

                                val homeBookMark = toHomeBookMarkBean()
                                RxBus.post(HomeBookmarkAddEvent(homeBookMark))
                                val intent = Intent()
                                val bundle = Bundle()
                                bundle.putInt("type", 1)
                                intent.putExtras(bundle)
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            } else {
                                //移动到主页生效
                                oldBookMark.action = "del"
                                DaoHelper.save(session.bookmarkBeanDao, oldBookMark)
                                //重新收藏标题
                                title = bmName.text.toString()
                                this.url = url
                                action = "add"
                                //收藏时间
                                saveDate = (System.currentTimeMillis() / 1000).toString()

                                val homeBookMark = toHomeBookMarkBean()
                                RxBus.post(HomeBookmarkAddEvent(homeBookMark))
                                val intent = Intent()
                                val bundle = Bundle()
                                bundle.putLong("id", id)
                                bundle.putInt("type", 1)
                                intent.putExtras(bundle)
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                        }
                    }
                }
                editHomeBookmark?.let {

                    // from == 3 picks out the kind of home bookmark that gets an empty action on
                    // plain edit. tempFrom keeps the original value, because the move-home branch
                    // overwrites from with 2.
                    val isCommonBookMark = it.from == 3
                    val tempFrom = it.from
                    // Move-to-home acts only when the screen was opened with MOST_FROM. It matches
                    // live home rows by the stored serverUrl, not the edited text.
                    if (move2List == 1 && from == MOST_FROM) {
                        val homeList = DaoHelper.queryBuilder(session.homeBookmarkBeanDao).where(
                            HomeBookmarkBeanDao.Properties.ServerUrl.eq(editHomeBookmark?.serverUrl),
                            HomeBookmarkBeanDao.Properties.Action.notEq("del")
                        ).list()
                        // This saveDate is a formatted date string, while the other branches store
                        // Unix seconds.
                        val saveDate =
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").format(Date())
                        // A live duplicate exists. Confirm only bumps that row's updateTime and
                        // finishes without setResult, so the edits typed here are not saved.
                        if (homeList.size >= 1) {
                            val message =
                                resources.getString(R.string.dialog_isCoverBookmark)
                            showbookmarkRepetitionDialog(message,
                                object : CommonNoTitleDialog.BtnClickCallback {
                                    override fun onCancelBtnClick(dialog: Dialog) {
                                        repetitionDialog?.dismiss()
                                    }

                                    override fun onConfirmBtnClick(dialog: Dialog) {
                                        homeList[0].updateTime = saveDate
                                        val newSession: DaoSession =
                                            DBManager.daoSession!!
                                        DaoHelper.save(
                                            newSession.homeBookmarkBeanDao,
                                            homeList[0]
                                        )
                                        repetitionDialog?.dismiss()
                                        finish()
                                    }
                                })

                        } else {
                            // No duplicate, so this row is rewritten in place as a new home entry
                            // with from set to 2.
                            it.serverName = bmName.text.toString()
                            it.serverUrl = url
                            it.updateTime = (System.currentTimeMillis() / 1000).toString()
                            it.action = "add"
                            it.from = 2
                            //移动到主页的时候
                            DaoHelper.save(session.homeBookmarkBeanDao, it)

                            val intent = Intent()
                            val bundle = Bundle()
                            bundle.putLong("id", it.id)
                            bundle.putString("name", bmName.text.toString())
                            bundle.putString("url", url)
                            bundle.putInt("type", 1)
                            bundle.putBoolean("isCommonBookMark", isCommonBookMark)
                            intent.putExtras(bundle)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }

                    } else if (move2List == 2) {
                        var folderIdC = ""
                        folderIdC = it.userWebID ?: folderIdC
                        val bookmarkList = DaoHelper.queryBuilder(session.bookmarkBeanDao).where(
                            BookmarkBeanDao.Properties.Url.eq(editHomeBookmark?.serverUrl),
                            BookmarkBeanDao.Properties.Action.notEq("del"),
                            BookmarkBeanDao.Properties.FolderID.eq(folderIdC)
                        ).list()
                        val saveDate =
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").format(Date())
                        if (bookmarkList.size >= 1) {
                            val message =
                                resources.getString(R.string.dialog_isCoverBookmark)
                            showbookmarkRepetitionDialog(message,
                                object : CommonNoTitleDialog.BtnClickCallback {
                                    override fun onCancelBtnClick(dialog: Dialog) {
                                        repetitionDialog?.dismiss()
                                    }

                                    override fun onConfirmBtnClick(dialog: Dialog) {
                                        // Confirm refreshes the existing list row's date,
                                        // soft-deletes this home row, then saves a list bean
                                        // converted from the edited fields into the chosen
                                        // folderId.
                                        bookmarkList[0].saveDate = saveDate
                                        val newSession: DaoSession =
                                            DBManager.daoSession!!
                                        DaoHelper.save(newSession.bookmarkBeanDao, bookmarkList[0])

                                        //从主页移出
                                        oldHomeBookMark.action = "del"
                                        DaoHelper.save(
                                            session.homeBookmarkBeanDao,
                                            oldHomeBookMark
                                        )
                                        //重新收藏标题
                                        it.serverName = bmName.text.toString()
                                        it.serverUrl = url
                                        it.action = "add"
                                        it.updateTime =
                                            (System.currentTimeMillis() / 1000).toString()
                                        DaoHelper.save(
                                            session.bookmarkBeanDao,
                                            it.toBookMarkBean(folderId)
                                        )

                                        val intent = Intent()
                                        val bundle = Bundle()
                                        bundle.putLong("id", it.id)
                                        bundle.putInt("type", 0)
                                        bundle.putBoolean("isCommonBookMark", isCommonBookMark)
                                        intent.putExtras(bundle)
                                        repetitionDialog?.dismiss()
                                        setResult(Activity.RESULT_OK, intent)
                                        finish()
                                    }

                                })
                        } else {
                            //从主页移出
                            oldHomeBookMark.action = "del"
                            DaoHelper.save(session.homeBookmarkBeanDao, oldHomeBookMark)
                            //重新收藏标题
                            it.serverName = bmName.text.toString()
                            it.serverUrl = url
                            it.action = "add"
                            it.updateTime = (System.currentTimeMillis() / 1000).toString()
                            DaoHelper.save(
                                session.bookmarkBeanDao,
                                it.toBookMarkBean(folderId)
                            )

                            val intent = Intent()
                            val bundle = Bundle()
                            bundle.putLong("id", it.id)
                            bundle.putInt("type", 0)
                            bundle.putBoolean("isCommonBookMark", isCommonBookMark)
                            intent.putExtras(bundle)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }

                    } else {
                        //判断是否修改
                        var isModify: Boolean = false
                        if (it.seeAgo) {
                            isModify = true
                        } else if (bmName.text.toString() != oldTitle || bmUrl.text.toString() != oldUrl) {
                            isModify = true
                        }

                        it.serverName = bmName.text.toString()
                        // Stores the URL as typed, while the result extra "url" carries the
                        // normalized form.
                        it.serverUrl = bmUrl.text.toString()
                        it.updateTime = (System.currentTimeMillis() / 1000).toString()
                        it.action = if (isCommonBookMark) "" else "edit"
                        it.from = tempFrom
                        it.seeAgo = isModify
                        DaoHelper.save(session.homeBookmarkBeanDao, it)
                        val intent = Intent()
                        val bundle = Bundle()
                        bundle.putLong("id", it.id)
                        bundle.putString("name", bmName.text.toString())
                        bundle.putString("url", url)
                        bundle.putInt("type", 1)
                        bundle.putBoolean("isCommonBookMark", isCommonBookMark)
                        bundle.putBoolean("isSeeAgo", isModify)
                        intent.putExtras(bundle)
                        setResult(Activity.RESULT_OK, intent)
                        finish()

                    }
                }
            }
        }
    }

    // initDB runs before the watchers are attached, so its setText calls do not trigger
    // synchronousBrightness. An exception during loading is caught and leaves the fields as filled
    // so far.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_mark)
        // The title is cleared before the toolbar becomes the action bar; initDB may then set the
        // new-bookmark title on it.
        editBookmarkToolbar.title = ""
        setSupportActionBar(editBookmarkToolbar)
        try {
            initDB()
        } catch (e: Exception) {
        }
        clearName.setOnClickListener(this)
        saveCurrentData.setOnClickListener(this)
        // Both fields share the same check after every change, so save tracks the combined state
        // of the name and URL.
        bmName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                synchronousBrightness()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        bmUrl.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                synchronousBrightness()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    // The toolbar's Up button closes the screen without setting a result; the event is still
    // passed to super.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Pre-order depth-first walk. It sets folderLevel on each bean in memory, appends it, then
    // recurses into child folders whose folderID equals the parent's userWebID. For example, root
    // A with userWebID "a" and child folder B with folderID "a" gives [A at 0, B at 1]. A null
    // parent adds nothing.
    private fun getChildFolders(
        bookmarkDao: BookmarkBeanDao,
        parentBean: BookmarkBean?,
        depth: Int,
        result: MutableList<BookmarkBean>
    ) {
        parentBean ?: return
        parentBean.folderLevel = depth
        result.add(parentBean)
        // ?.isEmpty() != false is true for both a null and an empty userWebID, so such a bean is
        // added but has no children searched.
        if (parentBean.getUserWebID()?.isEmpty() != false) return
        val tempList = DaoHelper.queryByColumn(
            bookmarkDao,
            BookmarkBeanDao.Properties.FolderID.columnName,
            parentBean.userWebID
        ).filter { (it.isFolder == true || it.url.isNullOrEmpty()) && it.action != "del" }
        for (childBean in tempList) {
            getChildFolders(bookmarkDao, childBean, depth + 1, result)
        }
    }

    // The dialog is built once with the first message; later calls reuse it, replace the callback,
    // and reset the message after show. Its buttons read cancel and cover.
    private fun showbookmarkRepetitionDialog(text: String, callback: CommonNoTitleDialog.BtnClickCallback) {
        if (repetitionDialog == null) {
            repetitionDialog = CommonNoTitleDialog(this, true, text)
        }
        repetitionDialog!!.setBtnClickCallback(callback)
        repetitionDialog!!.show()
        repetitionDialog!!.setMessageText(text)
        repetitionDialog!!.setCancelAble(true)
        repetitionDialog!!.setCancelBtnText(resources.getString(R.string.cancel))
        repetitionDialog!!.setConfirmBtnText(resources.getString(R.string.cover))
    }
}
