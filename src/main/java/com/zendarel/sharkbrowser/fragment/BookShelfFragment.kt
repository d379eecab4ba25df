/*
 * Shows the bookshelf as a three-column grid in which type 1 entries are web novels kept in the
 * WebNovelBean table and all other entries are local files, and lets the user open, rename or
 * delete them. After the view is created, initView wires the adapter and its listeners, the host's
 * InitCallback fires, and getCloudData merges the signed-in user's cloud bookshelf into the
 * database and the adapter before checkNovelUpdateState looks for new chapters. The host
 * BookShelfActivity is held from onAttach to onDetach and is told when edit mode starts. Changes
 * made to web novels are pushed back through NovelHelp.synchronousNovelData.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.BookShelfActivity
import com.zendarel.sharkbrowser.adapter.BookShelfAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.api.AppApi
import com.zendarel.sharkbrowser.data.BookShelfData
import com.zendarel.sharkbrowser.data.SyncNovelData
import com.zendarel.sharkbrowser.data.emus.ModifyAction
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.bean.LocalNovelBean
import com.zendarel.sharkbrowser.db.bean.WebNovelBean
import com.zendarel.sharkbrowser.db.dao.DownloadFileBeanDao
import com.zendarel.sharkbrowser.db.dao.WebNovelBeanDao
import com.zendarel.sharkbrowser.ext.hashString
import com.zendarel.sharkbrowser.ext.showToast
import com.calsavik.ext.dip2px
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.manager.LocalNovelReaderManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.module.novelreader.NovelHelp
import com.zendarel.sharkbrowser.module.novelreader.NovelUpdateTesting
import com.zendarel.sharkbrowser.widget.CommonEditDialog
import com.zendarel.sharkbrowser.widget.DefaultItemDecoration
import com.zendarel.sharkbrowser.widget.DeleteBookDialog
import com.zendarel.sharkbrowser.widget.recyclerviewdraghelper.SimpleItemTouchHelperCallback
import com.calsavik.base.GAManager
import com.calsavik.base.download.ApiResultCode
import com.calsavik.base.util.GsonHolder
import com.calsavik.ext.logTagged
import com.zendarel.sharkbrowser.db.dbInsertOrReplace
import com.zendarel.sharkbrowser.db.dbLoad
import com.zendarel.sharkbrowser.db.dbQuery
import com.zendarel.sharkbrowser.db.dbUpdate
import kotlinx.android.synthetic.main.fragment_bookshelf.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Delegating CoroutineScope to MainScope() means that the launch in getCloudData starts on the
 * main dispatcher, so its adapter and view calls run on the UI thread.
 */
class BookShelfFragment : Fragment(), CoroutineScope by MainScope() {

    companion object {
        /**
         * The list is copied with toMutableList, so later changes to the caller's list do not
         * reach this fragment, and changes here do not reach the caller.
         */
        fun newInstance(mNovelBeanList: MutableList<BookShelfData>) =
            BookShelfFragment().apply {
                this.novelBeanList = mNovelBeanList.toMutableList()
            }
    }

    /**
     * This field shadows Fragment.getActivity. It is set only while the fragment is attached, so
     * every use goes through ?. or !!.
     */
    private var activity: BookShelfActivity? = null
    private var initCallback: InitCallback? = null
    private var rootView: View? = null
    private var novelAdapter: BookShelfAdapter? = null
    private var novelBeanList: MutableList<BookShelfData> = mutableListOf()
    private var itemTouchHelperCallback: SimpleItemTouchHelperCallback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the fragment is hosted by any activity other than BookShelfActivity.
        this.activity = (context as BookShelfActivity)
    }

    override fun onDetach() {
        super.onDetach()
        this.activity = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated view is kept and returned again on later onCreateView calls. Before it is
        // returned, it is detached from any old parent, because a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_bookshelf, null)
        }
        // the cached view may still be attached to the previous container
        (rootView!!.parent as? ViewGroup)?.removeView(rootView)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // This only hides the empty view. It is shown again only in the local-delete confirm path
        // and never from here.
        if (novelBeanList.isNotEmpty()) {
            emptyView.visibility = View.GONE
        }
    }

    /**
     * initView must run first because it creates novelAdapter. The callback and getCloudData both
     * reach the list through that adapter, and with a null adapter their calls would do nothing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        initCallback?.onInitialized()
        getCloudData()
    }

    private fun initView() {

        // In night mode the empty-state text is dimmed to 60% opacity and given a darker grey.
        if (BrowserHelper.isNightMode()) {
            emptyView.alpha = 0.6f
            emptyView.setTextColor(Color.parseColor("#666666"))
        } else {
            emptyView.alpha = 1f
            emptyView.setTextColor(Color.parseColor("#858585"))
        }

        // There are three columns, and the item spacing is 15 dp converted to pixels for this
        // screen.
        val gridLayoutManager = GridLayoutManager(context!!, 3)
        novelList.layoutManager = gridLayoutManager
        novelList.addItemDecoration(
            DefaultItemDecoration(
                context!!.dip2px(
                    15
                )
            )
        )
        novelAdapter = BookShelfAdapter(context!!, novelBeanList)
        novelList.adapter = novelAdapter

        novelAdapter?.setOnItemClickListener(object :
            CommonRecyclerAdapter.OnItemClickListener<BookShelfData> {

            // A long press enters edit mode only if it is not already active, so the host's
            // enterBookShelfEditMode is called once per entry, the same as in enterEditMode.
            override fun onItemLongClick(position: Int, data: BookShelfData) {
                if (!novelAdapter!!.isEditMode()) {
                    novelAdapter!!.setEditMode(true)
                    activity?.enterBookShelfEditMode()
                }
            }

            override fun onItemClick(position: Int, data: BookShelfData) {
                // In edit mode a tap opens the rename dialog instead of opening the book.
                if (novelAdapter?.isEditMode() == true) {
                    editNovelTitle(position, data)
                    return
                }

                // For a web novel, the stored "updated" flag is cleared in the database first. The
                // chapter URL is then returned to the caller as an RESULT_OK result and the
                // activity finishes. The in-memory data.updated is left as it was.
                if (data.type == 1) {
                    if (data.updated) {
                        val daoSession = DBManager.daoSession!!
                        val book = daoSession.webNovelBeanDao.load(data.id)
                        book?.let {
                            it.updated = false
                            daoSession.webNovelBeanDao.dbUpdate(it)
                        }
                    }

                    val intent = Intent()
                    intent.putExtra("url", data.chapterUrl)
                    activity?.setResult(Activity.RESULT_OK, intent)
                    activity?.finish()
                } else {
                    if (novelAdapter!!.isEditMode()) {
                        return
                    }
                    // If the local file no longer exists, the user gets a toast and no reader is
                    // opened.
                    if (!File(data.localPath).exists()) {
                        activity?.showToast("源文件已删除")
                        return
                    }
                    // Only the path and the display name are filled in, because that is what the
                    // reader launch is given here.
                    val downloadFileBean = DownloadFileBean()
                    downloadFileBean.localPath = data.localPath
                    downloadFileBean.downloadName = data.name
                    LocalNovelReaderManager.jumpLocalNovelReader(
                        activity!!,
                        downloadFileBean,
                        true
                    )
                    // An analytics event is recorded that carries the book's name as its label.
                    GAManager.Builder()
                        .setCategory("点击书架")
                        .setAction("点击书籍")
                        .setLabel("${data.name}")
                        .submit()
                }

            }
        })

        novelAdapter?.setDataOperateListener(object : BookShelfAdapter.DataOperateListener {
            override fun onDelete(data: BookShelfData) {

                // Web entries are removed at once. Local entries first ask, through
                // DeleteBookDialog, whether the file itself should go too.
                if (data.type == 1) {
                    deleteCollect(data)
                } else {
                    val dialog = DeleteBookDialog(getActivity()!!)
                    dialog.setBtnClickCallback(object : DeleteBookDialog.BtnClickCallback {
                        override fun onConfirmBtnClick(isDelLocalBook: Boolean, it: Dialog) {
                            delBook(isDelLocalBook, data)
                            it.dismiss()
                            // The empty view is shown again once novelBeanList has no entries left
                            // after the deletion.
                            if (novelBeanList.isEmpty()) {
                                emptyView.visibility = View.VISIBLE
                            }
                        }

                        override fun onCancelBtnClick(it: Dialog) {
                            it.dismiss()
                        }
                    })
                    dialog.show()
                }
            }
        })
    }

    fun enterEditMode() {
        if (!novelAdapter!!.isEditMode()) {
            novelAdapter!!.setEditMode(true)
            activity?.enterBookShelfEditMode()
        }
    }

    /**
     * Every entry still in the adapter is written to the local novel table by insert-or-replace
     * keyed on its id. This makes the table hold each entry's id, name, paths and allowdel exactly
     * as the list has them when edit mode ends.
     */
    fun exitEditMode() {
        novelAdapter?.setEditMode(false)
        novelAdapter?.let {
            for (i in 0 until it.datas.size) {
                val data = it.datas[i]
                val daoSession = DBManager.daoSession!!
                val localNovelBean = LocalNovelBean()
                localNovelBean.id = data.id
                localNovelBean.name = data.name
                localNovelBean.localPath = data.localPath
                localNovelBean.renamePath = data.renamePath
                localNovelBean.allowdel = data.allowdel
                daoSession.localNovelBeanDao.dbInsertOrReplace(localNovelBean)
            }
        }
    }

    /**
     * The entry is removed from the list first. If isDelLocalBook is true, the local row is kept
     * but marked with the DEL action, and the file is deleted or moved to trash, with any
     * exception ignored. Otherwise the row is deleted outright, and the file is removed through
     * FileManager.deleteFile. In both cases the first download record with the same localPath is
     * removed, and LocalNovelReaderManager is told.
     */
    private fun delBook(isDelLocalBook: Boolean, data: BookShelfData) {
        novelAdapter?.removeItem(data)
        val daoSession = DBManager.daoSession!!
        if (isDelLocalBook) {
            daoSession.localNovelBeanDao.load(data.id)?.let {
                it.action = ModifyAction.DEL.name
                daoSession.localNovelBeanDao.update(it)
            }
            try {
                val downloadFileBean = DownloadFileBean()
                downloadFileBean.id = data.id
                downloadFileBean.localPath = data.localPath
                downloadFileBean.downloadName = data.name
                FileManager.deleteFileOrMove2Trash(downloadFileBean, true)
            } catch (e: Exception) {
            }
        } else {
            daoSession.localNovelBeanDao.deleteByKey(data.id)
            FileManager.deleteFile("", data.localPath)
        }
        // Only the first matching download record is deleted, even if several rows share the path.
        val down = daoSession.downloadFileBeanDao.dbQuery()
            .where(DownloadFileBeanDao.Properties.LocalPath.eq(data.localPath)).list()
        if (down.isNotEmpty()) {
            daoSession.downloadFileBeanDao.delete(down[0])
        }
        LocalNovelReaderManager.deleteNovel(data)
    }

    /**
     * A collected web novel is soft-deleted. It keeps its row with state "del" and a fresh
     * updateTime, then goes to the sync helper so the cloud copy is removed as well. The !! throws
     * if no row exists for the id.
     */
    private fun deleteCollect(it: BookShelfData) {
        novelAdapter?.removeItem(it)
        val daoSession = DBManager.daoSession!!
        val book = daoSession.webNovelBeanDao.dbLoad(it.id)!!
        book.state = "del"
        book.updateTime = System.currentTimeMillis()
        daoSession.webNovelBeanDao.dbInsertOrReplace(book)
        NovelHelp.synchronousNovelData(mutableListOf(book))
    }

    /**
     * This replaces the adapter's contents. Before initView has created the adapter, the call does
     * nothing.
     */
    fun resetData(mNovelBeanList: List<BookShelfData>) {
        novelAdapter?.clear()
        novelAdapter?.addMoreDatas(mNovelBeanList)
    }

    fun setInitCallback(initCallback: InitCallback) {
        this.initCallback = initCallback
    }

    /**
     * On confirm, the entry's name is changed in place, written to the web novel table, and only
     * that grid cell is redrawn.
     */
    private fun editNovelTitle(position: Int, data: BookShelfData) {
        val editDialog = CommonEditDialog(activity!!, true, "请输入小说名称")
        editDialog.run {
            setDefaultEditText(data.name)
            setToastMsg("文件夹名不能为空")
            setBtnClickCallback(object : CommonEditDialog.BtnClickCallback {
                override fun onConfirmBtnClick(it: CommonEditDialog) {
                    data.name = editDialog.getMessageText()
                    updateNovelBook(data)
                    novelAdapter?.notifyItemChanged(position)
                    it.dismiss()
                }

                override fun onCancelBtnClick(it: Dialog) {
                    it.dismiss()
                }
            })
            show()
        }
    }

    /**
     * The first web novel row with the same bookId gets the new name and time. The state "edit" is
     * set after dbUpdate, on the object that is handed to the sync call. If no row matches,
     * nothing is saved or synced.
     */
    private fun updateNovelBook(data: BookShelfData) {
        val daoSession = DBManager.daoSession!!
        val books = daoSession.webNovelBeanDao.dbQuery()
            .where(WebNovelBeanDao.Properties.BookId.eq(data.bookId)).build().list()
        books?.firstOrNull()?.let {
            it.bookName = data.name
            it.updateTime = System.currentTimeMillis()
            daoSession.webNovelBeanDao.dbUpdate(it)
            it.state = "edit"
            NovelHelp.synchronousNovelData(mutableListOf(it))
        }
    }

    private fun checkNovelUpdateState() {
        // The list is copied on the UI thread so that the background loop does not walk the
        // adapter's live list while the UI changes it.
        val snapshot = novelAdapter?.mDatas?.toList()
        doAsync {
            snapshot?.forEach { item ->
                val data = item
                // When the tester reports a new chapter, the entry is flagged and given the
                // chapter. Its row is then found again on the UI thread, because the list may have
                // changed meanwhile; an index of -1, meaning the entry was removed, skips the
                // redraw.
                NovelUpdateTesting(data) {
                    data.updated = true
                    data.lastChapter = it
                    uiThread {
                        val index = novelAdapter?.mDatas?.indexOf(data) ?: -1
                        if (index >= 0) novelAdapter?.notifyItemChanged(index)
                    }
                }
            }
        }
    }

    /**
     * The CloudErrorHandler in the launch context logs any exception thrown by the block, so a
     * failed request or bad JSON ends the sync without further handling.
     */
    private fun getCloudData() {
        launch(CloudErrorHandler() + GlobalScope.coroutineContext) {
            // Without a signed-in user there is nothing to sync, so only the chapter-update check
            // runs.
            val user = SettingsManager.userData

            if (user == null) {
                checkNovelUpdateState()
                return@launch
            }
            // The request is signed with a hash of "unionId&seconds&secret". The same seconds
            // value and the unionId are sent with it, presumably so the server can rebuild the
            // hash. For example, time 1700000000 is hashed and also sent as "1700000000".
            val time = System.currentTimeMillis() / 1_000
            val key = (user.unionId + "&" + time + "&YOUR_SIGN_SECRET").hashString(false)
            val result =
                AppApi.getCloudNovelData(key, time.toString(), user.unionId)
            logTagged("getCjxAdLibaryFile success", result.data)
            // Any code other than the success code ends the sync quietly, and the chapter-update
            // check is skipped too.
            if (result.code.toString() != ApiResultCode.successCode()) return@launch
            novelAdapter?.setCheckUpdate(true)
            // The "nslist" array is taken out of the payload's JSON, turned back into text, and
            // parsed by Gson into SyncNovelData. If Gson is unavailable, the whole merge and the
            // update check are skipped.
            val nsList = JSONObject(result.data).getJSONArray("nslist").toString()
            val type = object : TypeToken<List<SyncNovelData>>() {}.type
            GsonHolder.gson?.fromJson<List<SyncNovelData>>(nsList, type)?.let {
                // merge the cloud bookshelf into the local database and the list
                it.forEach { cloud ->
                    val daoSession = DBManager.daoSession
                    // If there is no DAO session, this cloud entry is skipped.
                    daoSession?.webNovelBeanDao?.let { novelDao ->
                        val books = novelDao.dbQuery()
                            .where(WebNovelBeanDao.Properties.BookId.eq(cloud.bookID)).list()
                        val book = books.firstOrNull()
                        // A book unknown locally is appended as a type 1 entry and stored with
                        // state "edit"; one deleted elsewhere is only stored, as "del", so that it
                        // neither shows nor comes back. The rest of the loop body is skipped for it.
                        if (book == null) {

                            val newBook = WebNovelBean()
                            newBook.bookId = cloud.bookID
                            newBook.updateTime = cloud.editDate
                            newBook.bookName = cloud.title
                            newBook.chapterUrl = cloud.currentUrl
                            newBook.state = if (cloud.action == "del") "del" else "edit"
                            novelDao.dbInsertOrReplace(newBook)

                            if (cloud.action != "del") novelAdapter?.addLastItem(
                                BookShelfData().apply {
                                    this.id = newBook.id
                                    this.bookId = cloud.bookID
                                    this.name = cloud.title
                                    this.chapterUrl = cloud.currentUrl
                                    this.type = 1
                                }
                            )
                            return@forEach
                        }

                        // A cloud change is applied only if it is newer than the local row. For
                        // example, editDate 200 against updateTime 150 is applied, while 150
                        // against 150 is skipped.
                        if (cloud.editDate <= book.updateTime) return@forEach

                        // A delete coming from the cloud removes the row outright, unlike the soft
                        // delete in deleteCollect, and also drops the matching entry from the
                        // list.
                        if (cloud.action == "del") {
                            novelDao.delete(book)
                            novelAdapter?.mDatas?.find { bookData ->
                                bookData.bookId == cloud.bookID
                            }?.let {
                                novelAdapter?.removeItem(it)
                            }
                        } else {
                            book.bookName = cloud.title
                            book.chapterUrl = cloud.currentUrl
                            // The local updateTime becomes the current time rather than the
                            // cloud's editDate.
                            book.updateTime = System.currentTimeMillis()
                            novelDao.dbInsertOrReplace(book)
                            novelAdapter?.mDatas
                                ?.find { bookData ->
                                    bookData.bookId == cloud.bookID
                                }
                                ?.let {
                                    // The list entry is replaced by a copy that takes the new name
                                    // and chapterUrl.
                                    novelAdapter?.setItem(
                                        it,
                                        it.copy(name = book.bookName, chapterUrl = book.chapterUrl)
                                    )
                                }
                        }

                    }
                }

                // After merging, the empty view is hidden if the adapter now holds any entry.
                if (novelAdapter != null) {
                    if (novelAdapter?.mDatas.isNullOrEmpty().not()) {
                        emptyView.visibility = View.GONE
                    }
                }
                // Update checking starts only after the merge, so books added from the cloud are
                // checked too.
                checkNovelUpdateState()
            }
        }
    }

    /**
     * CloudErrorHandler registers under the CoroutineExceptionHandler key, so the coroutine uses
     * it for uncaught exceptions and only the message is logged.
     */
    class CloudErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logTagged("getCloudData error", exception.message.toString())
        }

    }

    /**
     * The host implements this to learn when the adapter exists, so its calls such as resetData
     * then take effect.
     */
    interface InitCallback {
        fun onInitialized()
    }
}
