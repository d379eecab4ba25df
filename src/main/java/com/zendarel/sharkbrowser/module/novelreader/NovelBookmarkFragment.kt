/*
 * Shows the saved bookmarks of one novel as a list and keeps that list in step with the bookmark
 * table reached through DBManager.daoSession. The host loads a book with loadBookmarData, then
 * calls addNewBookmark and deleteBookmark, and each of these updates the database and the adapter
 * and then switches emptyView on or off. Tapping a row reports the bookmark through
 * NovelBookmarkListener. A long press opens a popup menu that can delete that one bookmark, or
 * clear every bookmark of its book after a confirmation dialog.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.app.Dialog
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.NovelBookmarkAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.db.dao.NovelBookMarkBeanDao
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.screenHeight
import com.zendarel.sharkbrowser.ext.setWindowAlpha
import com.zendarel.sharkbrowser.widget.CommonDialog
import com.zendarel.sharkbrowser.db.dbDelete
import com.zendarel.sharkbrowser.db.dbDeleteAll
import com.zendarel.sharkbrowser.db.dbInsertOrReplace
import com.zendarel.sharkbrowser.db.dbQuery
import kotlinx.android.synthetic.main.fragment_novel_bookmark.*
import kotlinx.android.synthetic.main.popup_novel_bookmark_menu.view.*

class NovelBookmarkFragment : Fragment() {

    // Host callbacks: onBookmarkSelected fires on a row tap, and onBookmarkChanged fires after a
    // delete or clear, but addNewBookmark never calls it.
    interface NovelBookmarkListener {
        fun onBookmarkSelected(bookmark: NovelBookMarkBean)
        fun onBookmarkChanged()
    }

    private var mBookmarkPresenter: BookmarkPresenter? = null
    // Given to the adapter in onViewCreated; loadBookmarData replaces this reference with a fresh
    // query result and passes it to the adapter through addNewDatas.
    private var mBookmarkBeanList: MutableList<NovelBookMarkBean> = mutableListOf()
    private var mBookmarkAdapter: NovelBookmarkAdapter? = null
    // Built on first use and reused afterwards; each show sets the callback and texts again.
    private var mClearDialog: CommonDialog? = null
    // Inflated once per fragment instance, so a recreated view hierarchy reuses the same layout
    // and its contents.
    private var mView: View? = null
    private var mMenuPopupContentView: View? = null
    private var mMenuPopup: PopupWindow? = null
    private var mNovelBookmarkListener: NovelBookmarkListener?=null

    // Uses mBookmarkBeanList, so bookmarks loaded before onViewCreated decide the first empty
    // state.
    private fun initView() {
        if(mBookmarkBeanList.isEmpty()){
            emptyView.visibility = View.VISIBLE
        }else{
            emptyView.visibility = View.GONE
        }
    }

    private fun initEvent() {
        mBookmarkAdapter?.let {
            it.setOnItemClickListener(BookmarkItemListener())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_novel_bookmark, null)
        }
        // A View can have only one parent, so it is detached from any earlier container before the
        // framework attaches it again.
        mView!!.parent?.apply {
            (this as? ViewGroup)?.removeView(mView)
        }
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val linearLayoutManager = LinearLayoutManager(context!!)
        novelBookmarList.layoutManager = linearLayoutManager
        novelBookmarList.isNestedScrollingEnabled=true
        // If loadBookmarData already ran, this list already holds the loaded bookmarks.
        mBookmarkAdapter =
            NovelBookmarkAdapter(context!!, mBookmarkBeanList)

        novelBookmarList.adapter = mBookmarkAdapter

        initView()
        initEvent()
    }

    fun notifyDataSetChanged() {
        mBookmarkAdapter?.reset()
        mBookmarkAdapter?.notifyDataSetChanged()
    }

    fun addNewBookmark(bookmark: NovelBookMarkBean) {
        // A bookmark without a chapter URL is neither stored nor shown.
        if(bookmark.chapterUrl==null){
            return
        }

        val session = DBManager.daoSession!!
        // Matches on chapter URL and page only; prefixText is not part of this key, unlike the
        // lookup in deleteBookmark.
        var list = session.novelBookMarkBeanDao.dbQuery()
            .where(
                NovelBookMarkBeanDao.Properties.ChapterUrl.eq(bookmark.chapterUrl),
                NovelBookMarkBeanDao.Properties.Page.eq(bookmark.page)
            ).list()

        //判断是更新书签还是插入新的书签
        if (list.size == 1) {
            // Exactly one match: the stored record moves to the top with a new updateTime, and the
            // passed bookmark is dropped, so no duplicate appears. With zero matches, or two or
            // more, the else branch stores the new bookmark as an extra row.
            mBookmarkAdapter?.removeItem(list[0])
            list[0].updateTime = System.currentTimeMillis()
            session.novelBookMarkBeanDao.dbInsertOrReplace(list[0])
            mBookmarkAdapter?.addFirstItem(list[0])
        } else {
            session.novelBookMarkBeanDao.dbInsertOrReplace(bookmark)
            mBookmarkAdapter?.addFirstItem(bookmark)
        }
        // Only hides the empty view; showing it again is left to deleteBookmark and
        // loadBookmarData.
        if(!mBookmarkAdapter?.mDatas.isNullOrEmpty()){
            emptyView.visibility = View.GONE
        }
    }

    // With empty true, every bookmark with the same bookId is removed from the table and the list.
    // Otherwise only the row that matches chapterUrl, page and prefixText is removed.
    fun deleteBookmark(bookmark: NovelBookMarkBean, empty: Boolean = false) {
        val session = DBManager.daoSession!!
        if (empty) {
            var list = session.novelBookMarkBeanDao.dbQuery().where(
                NovelBookMarkBeanDao.Properties.BookId.eq(bookmark.bookId)
            ).list()
            session.novelBookMarkBeanDao.dbDeleteAll(list)
            mBookmarkAdapter?.clear()
            mNovelBookmarkListener?.onBookmarkChanged()
        } else if(bookmark.chapterUrl!=null) {
            // the same chapter page can hold several bookmarks, told apart by their prefix text
            var list = session.novelBookMarkBeanDao.dbQuery()
                .where(
                    NovelBookMarkBeanDao.Properties.ChapterUrl.eq(bookmark.chapterUrl),
                    NovelBookMarkBeanDao.Properties.Page.eq(bookmark.page)
                ).list().firstOrNull{
                    it.prefixText==bookmark.prefixText
                }
            if(list!=null){
                // The row is deleted only when the adapter currently holds that bean, so a
                // matching record that is not on screen stays in the table.
                if (mBookmarkAdapter?.mDatas?.contains(list) == true) {
                    session.novelBookMarkBeanDao.dbDelete(list)
                    mBookmarkAdapter?.removeItem(list)
                    mNovelBookmarkListener?.onBookmarkChanged()
                }
            }
        }
        // Both branches can leave the adapter empty, and in that case the empty view is shown.
        if(mBookmarkAdapter?.mDatas?.isEmpty() == true){
            emptyView.visibility = View.VISIBLE
        }
    }

    fun loadBookmarData(bookId: String) {
        val session = DBManager.daoSession!!
        mBookmarkBeanList = session.novelBookMarkBeanDao.dbQuery()
            .where(NovelBookMarkBeanDao.Properties.BookId.eq(bookId))
            .list()
        mBookmarkAdapter?.clear()
        // Reversed so the last row the query returns comes first, the same top position
        // addFirstItem gives new bookmarks.
        mBookmarkBeanList.reverse()
        mBookmarkAdapter?.addNewDatas(mBookmarkBeanList)
        if(!mBookmarkBeanList.isNullOrEmpty()){
            // The safe call allows loading before the view exists. An empty result shows the empty
            // view instead.
            emptyView?.visibility = View.GONE
        }else{
            emptyView?.visibility = View.VISIBLE
        }
    }

    // The message passed on the first call goes to the constructor, and later calls update it
    // through setMessageText. The remaining setters run after show() and change the visible
    // dialog.
    private fun showbookmarkRepetitionDialog(msg: String, callback: CommonDialog.BtnClickCallback) {
        if (mClearDialog == null) {
            mClearDialog = CommonDialog(activity!!, true, msg)
        }
        mClearDialog?.setBtnClickCallback(callback)
        mClearDialog?.show()
        mClearDialog?.setBackground(R.drawable.bg_search_item)
        mClearDialog?.setTitleText(resources.getString(R.string.novel_clearBookmark))
        mClearDialog?.setMessageText(msg)
        mClearDialog?.setBtnTextColor()
        mClearDialog?.setCancelAble(true)
        mClearDialog?.setCancelBtnText(resources.getString(R.string.cancel))
        mClearDialog?.setConfirmBtnText("确认")


    }

    // The popup is built once, but its click handlers are replaced on every call so they act on
    // the bookmark most recently long-pressed.
    private fun showEidtMenu(targetView: View?, listener: EditMenuClickListener) {
        if (mMenuPopup == null) {
            mMenuPopupContentView =
                activity!!.layoutInflater.inflate(R.layout.popup_novel_bookmark_menu, null)
            mMenuPopup = PopupWindow(
                mMenuPopupContentView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            // A background drawable is set so that touches outside the popup can dismiss it.
            mMenuPopup?.setBackgroundDrawable(BitmapDrawable())
            mMenuPopup?.isFocusable = false
            mMenuPopup?.isOutsideTouchable = true
            mMenuPopup?.update()
        }

        // Undoes the 0.4 window dimming applied when the popup is shown.
        mMenuPopup?.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                setWindowAlpha(activity!!, 1f)
            }

        })

        mMenuPopupContentView?.deleteBookmark?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener.onDeleteClick()
                mMenuPopup!!.dismiss()
            }
        })

        mMenuPopupContentView!!.clearBookmark.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener.onClearClick()
                mMenuPopup!!.dismiss()
            }
        })

        // Before its first layout the content view reports height 0, so 120 dp is used as an
        // estimate. After it has been shown, its measured height is used.
        val popupHeight =
            if (mMenuPopupContentView!!.height == 0) dpToPx(
                activity!!,
                120
            ) else mMenuPopupContentView!!.height
        // The y offset lifts the popup above its anchor by half the screen plus half its own
        // height. For a 2000 px screen and a 360 px popup, that gives -1000 - 180 = -1180 px.
        mMenuPopup?.showAsDropDown(targetView, 0, -screenHeight(activity!!) / 2 - popupHeight / 2)
        setWindowAlpha(activity!!, 0.4f)
    }

    interface EditMenuClickListener {
        fun onDeleteClick()
        fun onClearClick()
    }

    inner class BookmarkItemListener :
        CommonRecyclerAdapter.OnItemClickListener<NovelBookMarkBean> {
        override fun onItemClick(position: Int, data: NovelBookMarkBean) {
            mNovelBookmarkListener?.onBookmarkSelected(data)
        }

        /**
         * novelBookmark, a view in the fragment layout, is the anchor for the menu.
         */
        override fun onItemLongClick(position: Int, data: NovelBookMarkBean) {
            showEidtMenu(
                novelBookmark, BookmarkMenuListener(
                    data
                )
            )
        }

        /**
         * Keeps the long-pressed bean, which delete uses directly and clear uses for its bookId.
         */
        inner class BookmarkMenuListener(private val bean: NovelBookMarkBean) :
            EditMenuClickListener {
            override fun onDeleteClick() {
                deleteBookmark(bean)
            }

            override fun onClearClick() {
                // Closes the menu before the confirmation dialog opens.
                mMenuPopup?.dismiss()
                showbookmarkRepetitionDialog("确定清空所有书签嘛？", ClearConfirmListener())
            }

            inner class ClearConfirmListener : CommonDialog.BtnClickCallback {
                override fun onCancelBtnClick(dialog: Dialog) {
                    mClearDialog?.dismiss()
                }

                override fun onConfirmBtnClick(dialog: Dialog) {
                    // The bean is passed only so deleteBookmark can read its bookId and clear the
                    // whole book.
                    deleteBookmark(bean, true)
                    mClearDialog?.dismiss()
                }

            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setBookmarkPresenter(presenter: BookmarkPresenter?) {
        mBookmarkPresenter = presenter
    }

    fun setNovelBookmarkListener(novelBookmarkListener:NovelBookmarkListener){
        mNovelBookmarkListener=novelBookmarkListener
    }

    companion object {
        fun newInstance(): NovelBookmarkFragment {
            return NovelBookmarkFragment()
        }
    }
}
