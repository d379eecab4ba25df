/*
 * Shows one book's saved reading bookmarks in a list and keeps the list, the empty placeholder and
 * the bookmark database table in step. A host calls loadBookmarData with a book id; the rows found
 * there are shown newest first, and addNewBookmark and deleteBookmark write to the database and
 * then update the adapter. A tap is passed to the host through NovelBookmarkListener. A long press
 * opens a popup menu that can remove one bookmark, or open a confirmation dialog that removes all
 * bookmarks of that book.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Dialog
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.NovelBookmarkAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.db.dao.NovelBookMarkBeanDao
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.setWindowAlpha
import com.calsavik.ext.screenHeight
import com.zendarel.sharkbrowser.widget.CommonDialog
import kotlinx.android.synthetic.main.fragment_novel_bookmark.*
import com.zendarel.sharkbrowser.db.DaoHelper

/**
 * rootView, the popup and the dialog are created once and reused, so their state survives repeated
 * views and repeated long presses.
 */
class NovelBookmarkFragment : Fragment() {
    private var rootView: View? = null
    private var bookmarkAdapter: NovelBookmarkAdapter? = null
    /**
     * This field is replaced by loadBookmarData. If loading runs before onViewCreated, the adapter
     * built there receives the loaded list; after that, the adapter only changes through its own
     * methods.
     */
    private var bookmarkBeanList: MutableList<NovelBookMarkBean> = mutableListOf()
    private var menuPopup: PopupWindow? = null
    private var menuPopupContentView: View? = null
    private var clearMenuDialog: CommonDialog? = null
    private var novelBookmarkListener: NovelBookmarkListener? = null

    companion object {
        fun newInstance(): NovelBookmarkFragment {
            return NovelBookmarkFragment()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The cached view is detached from any earlier parent so the same view can be returned
        // again after the view is recreated, instead of being added to two parents.
        if (rootView == null) {
            rootView = inflater!!.inflate(R.layout.fragment_novel_bookmark,null)
        }
        val parent = rootView!!.parent
        if (parent is ViewGroup) {
            parent.removeView(rootView)
        }
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val layoutManager = LinearLayoutManager(context)
        novelBookmarList.layoutManager = layoutManager
        novelBookmarList.isNestedScrollingEnabled = true
        bookmarkAdapter = NovelBookmarkAdapter(requireContext(),bookmarkBeanList)
        novelBookmarList.adapter = bookmarkAdapter
        // Uses whatever bookmarkBeanList holds at this moment, which is empty unless
        // loadBookmarData already ran.
        updateEmptyView()
        initEvent()
    }

    private fun updateEmptyView(){
        if (bookmarkBeanList.isEmpty()){
            emptyView.visibility = View.VISIBLE
        }else {
            emptyView.visibility = View.GONE
        }
    }

    private fun initEvent(){
        bookmarkAdapter?.setOnItemClickListener( object : CommonRecyclerAdapter.OnItemClickListener{
            override fun onItemClick(position: Int, mData: Any?) {
                handleItemClick(position, mData as NovelBookMarkBean)
            }

            override fun onItemLongClick(position: Int, mData: Any?) {
                handleItemLongClick(position, mData as NovelBookMarkBean)
            }

            private fun handleItemLongClick(position: Int, mData: NovelBookMarkBean) {
                // The popup is anchored to the novelBookmark view, not to the row that was
                // pressed. The bookmark is taken from the adapter's item at press time.
                showEidtMenu(novelBookmark,object : EditMenuClickListener{
                    override fun onClearClick() {
                        deleteBookmark(mData)
                    }

                    override fun onDeleteClick() {
                        // The popup is closed before the dialog opens, so the dimmed window and
                        // the dialog do not overlap. The menu's own click handler dismisses it
                        // again afterwards.
                        menuPopup?.dismiss()
                        showbookmarkRepetitionDialog("确定清空所有书签嘛？", object : CommonDialog.BtnClickCallback {
                            override fun onCancelBtnClick(dialog: Dialog) {
                                clearMenuDialog?.dismiss()
                            }

                            override fun onConfirmBtnClick(dialog: Dialog) {
                                deleteBookmark(mData,true)

                                clearMenuDialog?.dismiss()
                            }
                        })
                    }
                })
            }

            private fun handleItemClick(position: Int, mData: NovelBookMarkBean) {
                novelBookmarkListener?.onItemClick(mData)
            }
        } )
    }

    fun setNovelBookmarkListener(novelBookmarkListener: NovelBookmarkListener){
        this.novelBookmarkListener = novelBookmarkListener
    }

    fun notifyDataSetChanged(){
        bookmarkAdapter?.notifyDataSetChanged()
    }

    fun addNewBookmark(bookmark: NovelBookMarkBean){
        // A prefixText match counts as the same bookmark. With exactly one match, the stored row
        // is taken out of the adapter, gets a new time, and is added back, so it moves instead of
        // showing twice. With zero matches, or two or more, the given bean is written and added
        // instead.
        val daoSession = DBManager.daoSession!!

        val historyBookBeans = DaoHelper.queryBuilder(daoSession.novelBookMarkBeanDao)
                .where(NovelBookMarkBeanDao.Properties.PrefixText.eq(bookmark.prefixText))
                .list()
        if (historyBookBeans.size==1){
            bookmarkAdapter?.removeItem(historyBookBeans[0])
            historyBookBeans[0].updateTime = System.currentTimeMillis()
            DaoHelper.update(daoSession.novelBookMarkBeanDao,historyBookBeans[0])
            bookmarkAdapter?.addItem(historyBookBeans[0])

        }else{
            DaoHelper.update(daoSession.novelBookMarkBeanDao,bookmark)
            bookmarkAdapter?.addItem(bookmark)
        }

        // Only hides the empty view. Adding can never make the list empty.
        if (!bookmarkAdapter?.items.isNullOrEmpty()){
            emptyView.visibility = View.GONE
        }
    }

    // empty: remove every bookmark of the book instead of only the given one
    fun deleteBookmark(bookmark: NovelBookMarkBean,empty: Boolean = false) {
        val daoSession = DBManager.daoSession!!

        if (!empty){
            // Only the first stored row with the same prefixText is deleted, even if several share
            // it. If none is found, nothing is deleted and the listener is not called.
            val bookmarkBeans = DaoHelper.queryBuilder(daoSession.novelBookMarkBeanDao)
                    .where(NovelBookMarkBeanDao.Properties.PrefixText.eq(bookmark.prefixText))
                    .list()
            val deleteBookmarkBean = bookmarkBeans.find { it.prefixText == bookmark.prefixText }
            if (deleteBookmarkBean != null) {
                DaoHelper.delete(daoSession.novelBookMarkBeanDao,deleteBookmarkBean)
                bookmarkAdapter?.removeItem(deleteBookmarkBean)
                novelBookmarkListener?.onDeleteItem()
            }

        }else{
            // Removes every database row with this bookId, then clears the whole adapter. The
            // listener is called even when no rows matched.
            val bookmarkBeans = DaoHelper.queryBuilder(daoSession.novelBookMarkBeanDao)
                    .where(NovelBookMarkBeanDao.Properties.BookId.eq(bookmark.bookId))
                    .list()

            DaoHelper.deleteList(daoSession.novelBookMarkBeanDao,bookmarkBeans)
            bookmarkAdapter?.clearItems()
            novelBookmarkListener?.onDeleteItem()
        }

        if (bookmarkAdapter?.items?.isEmpty() == true){
            emptyView.visibility = View.VISIBLE
        }
    }

    fun loadBookmarData(bookId: String){
        val daoSession = DBManager.daoSession!!
        bookmarkBeanList = DaoHelper.queryBuilder(daoSession.novelBookMarkBeanDao)
                .where(NovelBookMarkBeanDao.Properties.BookId.eq(bookId))
                .list()
        // The query result is reversed before display, so the last rows returned appear at the
        // top.
        bookmarkBeanList.reverse()
        bookmarkAdapter?.replaceItems(bookmarkBeanList)
        if (bookmarkBeanList.isNotEmpty()){
            // emptyView is null-checked because this can run before or after the fragment's view
            // exists. An empty result shows the empty view.
            emptyView?.visibility = View.GONE
        }else{
            emptyView?.visibility = View.VISIBLE
        }
    }

    private fun showbookmarkRepetitionDialog(msg: String, callback: CommonDialog.BtnClickCallback) {
        // The dialog is built once with the first message. Later calls set a new message and
        // callback on the same instance, so the last caller's callback is the one that runs.
        if (clearMenuDialog == null) {
            clearMenuDialog = CommonDialog(requireActivity(), true, msg)
        }
        clearMenuDialog?.setBtnClickCallback(callback)
        clearMenuDialog?.show()
        clearMenuDialog?.setBackground(R.drawable.bg_search_item)
        clearMenuDialog?.setTitleText(this.resources.getString(R.string.novel_clearBookmark))
        clearMenuDialog?.setMessageText(msg)
        clearMenuDialog?.setBtnTextColor()
        clearMenuDialog?.setCancelAble(true)
        clearMenuDialog?.setCancelBtnText(this.resources.getString(R.string.cancel))
        clearMenuDialog?.setConfirmBtnText("确认")
    }

    private fun showEidtMenu(view: View?, listener: EditMenuClickListener) {
        if (menuPopup == null) {
            menuPopupContentView = requireActivity().layoutInflater.inflate(R.layout.popup_novel_bookmark_menu,null)
            menuPopup = PopupWindow(menuPopupContentView,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            menuPopup?.isOutsideTouchable = true
            menuPopup?.update()


            menuPopup?.setBackgroundDrawable(BitmapDrawable())
            menuPopup?.isFocusable = false
        }

        // Showing the menu dims the activity window to 0.4, and any dismissal restores it to 1.
        menuPopup?.setOnDismissListener {
            requireActivity().setWindowAlpha(1f)
        }

        // Handlers are bound again on every call, so they capture the current listener and
        // bookmark and not those from an earlier long press. The deleteBookmark view triggers
        // onClearClick, which removes one bookmark. The clearBookmark view triggers onDeleteClick,
        // which asks before clearing all of them.
        menuPopupContentView?.findViewById<TextView>(R.id.deleteBookmark)?.setOnClickListener{
            listener.onClearClick()
            menuPopup!!.dismiss()
        }

        menuPopupContentView!!.findViewById<TextView>(R.id.clearBookmark).setOnClickListener{
            listener.onDeleteClick()
            menuPopup!!.dismiss()
        }

        // Before the first show, the content view has not been measured and its height is 0, so
        // 120dp is used instead.
        val menuH = if (menuPopupContentView!!.height==0){requireActivity().dpToPx(120)} else {menuPopupContentView!!.height}
        // Raises the popup by half the screen plus half its own height from below the anchor. For
        // example, a 2000px screen and a 300px menu give a y offset of -1150.
        menuPopup?.showAsDropDown(view,0, - requireActivity().screenHeight()/2 - menuH/2)
        requireActivity().setWindowAlpha(0.4f)
    }

    interface EditMenuClickListener {
        fun onClearClick()
        fun onDeleteClick()
    }

    /**
     * Host callbacks: onDeleteItem runs after a single or full delete, and onItemClick receives
     * the tapped bookmark.
     */
    interface NovelBookmarkListener{
        fun onDeleteItem()
        fun onItemClick(data: NovelBookMarkBean)
    }

    /**
     * rootView is kept here, so the next onCreateView returns the same view tree.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
