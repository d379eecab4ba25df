/*
 * Binds bookmark rows for a RecyclerView: rows with an empty url show a folder icon, and link rows
 * show a favicon loaded by Glide or a coloured one-letter badge. The editMode flag and
 * mCheckedList together decide checkbox visibility and selection, and every selection change is
 * reported through OperateCallback.onSelectionChanged with the checked count and an all-checked
 * flag. Pinning from the sliding menu and drag moves in onItemMove reorder mDatas and write the
 * changed beans back through the bookmark DAO. All callback calls are null-safe, so events are
 * silently dropped until setOperateCallback has been called.
 */
package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.BookmarkAndWebHistoryActivity
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.ext.isSpecialChar
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.widget.GlideRoundTransform
import com.zendarel.sharkbrowser.widget.recyclerviewdraghelper.ItemTouchHelperAdapter
import com.calsavik.ext.logTagged
import kotlinx.android.synthetic.main.item_bookmark_history.view.*
import java.util.ArrayList
import java.util.Collections
import java.util.Random

class BookmarkAdapter(private val mContext: Context, mDatas: MutableList<BookmarkBean>) :
    CommonRecyclerAdapter<BookmarkBean>(mContext, mDatas), ItemTouchHelperAdapter {
    /**
     * Rows are matched with contains/remove, so membership relies on BookmarkBean equality;
     * getSelectedBookmarks and deleteChecked hand out this same list object.
     */
    private var mCheckedList: MutableList<BookmarkBean> = ArrayList<BookmarkBean>()
    private var mCallback: OperateCallback? = null
    private var editMode: Boolean = false //是否处于编辑状态下


    fun isEditMode(): Boolean {
        return editMode
    }

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val layout = mInflater!!.inflate(R.layout.item_bookmark_history, parent, false)
        return ViewHolder(layout)
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: BookmarkBean) {
        val itemView = viewHolder?.itemView ?: return
        // In night mode the favicon is dimmed to 60% opacity, otherwise restored to full, because
        // recycled views keep the previous alpha.
        if (BrowserHelper.isNightMode()){
            itemView.faviconView?.alpha = 0.6f
        }else{
            itemView.faviconView?.alpha = 1.0f
        }
        // An empty title falls back to the url, so the row never shows a blank title.
        itemView.titleView?.text = if (data.title.isEmpty()) data.url else data.title
        itemView.urlView?.text = data.url
        logTagged("itemView.urlView", "itemView.urlView?.text:${itemView.urlView?.text}")
        // Holds the first title character that is not special; stays empty when the title is null,
        // empty or all special, and the badge then shows no text.
        var dataTitle = ""
        val options = RequestOptions()
        options.transform(GlideRoundTransform(mContext, 3))
        options.diskCacheStrategy(DiskCacheStrategy.ALL)
        try {
            data.title?.forEachIndexed { _, c ->
                if (!c.toString().isSpecialChar()) {
                    dataTitle = c.toString()
                    // Throwing is the only way out of forEachIndexed here; the catch below
                    // swallows it, so scanning stops at the first usable character.
                    throw MyException()
                }
            }
        } catch (e: Exception) {
            //找到第一个字符后结束遍历
        }
        when {
            // url?.isEmpty() == true is false for a null url, so a bean with a null url takes the
            // link branch.
            data.url?.isEmpty() == true -> {//没有link时为文件夹
                itemView.urlHandView?.visibility = View.GONE
                itemView.urlView?.visibility = View.GONE
                itemView.dataTitle?.visibility = View.GONE
                itemView.faviconView?.setImageResource(R.drawable.bookmark_folder)
            }
            else -> {
                itemView.urlHandView?.visibility = View.VISIBLE
                itemView.urlView?.visibility = View.VISIBLE
                when {
                    // A null, empty or fixed default favicon URL means there is no real icon, so
                    // the coloured letter badge is shown instead of loading one.
                    data.faviconUrl == null || data.faviconUrl?.length == 0 || data.faviconUrl == "https://www.browser-site.example/bookmark/img.ico" -> {
                        val color = data.color
                        // Stored colours 1 to 3 are reused; null or 0 gets a new random one, and a
                        // negative value passes the check and maps to the first colour in
                        // getTextTitleColor.
                        if (color != null && color != 0 && color <= 3) {
                            val textColor = getTextTitleColor(color)
                            val bgShape =
                                itemView.dataTitle?.background as GradientDrawable
                            bgShape.setColor(SharkApp.instance.resources.getColor(textColor))
                        } else {
                            // nextInt(3) + 1 yields 1, 2 or 3, and saving it to the DAO keeps the
                            // same badge colour on later binds.
                            val number = Random().nextInt(3) + 1
                            val textColor = getTextTitleColor(number)
                            DBManager.daoSession!!.apply {
                                data.color = number
                                bookmarkBeanDao.update(data)
                            }
                            val bgShape =
                                itemView.dataTitle?.background as GradientDrawable
                            bgShape.setColor(SharkApp.instance.resources.getColor(textColor))
                        }
                        itemView.dataTitle?.visibility = View.VISIBLE
                        itemView.dataTitle?.text = dataTitle
                    }
                    else -> {
                        Glide.with(SharkApp.instance)
                            .load(data.faviconUrl)
                            .listener(object : RequestListener<Drawable> {
                                // A failed favicon load falls back to the same badge logic as the
                                // no-icon branch, using the stored colour or picking and saving a
                                // new one.
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                    val color = data.color
                                    if (color != null && color != 0 && color <= 3) {
                                        val textColor = getTextTitleColor(color)
                                        val bgShape =
                                            itemView.dataTitle?.background as GradientDrawable
                                        bgShape.setColor(ContextCompat.getColor(mContext, textColor))
                                    } else {
                                        val number = Random().nextInt(3) + 1
                                        val textColor = getTextTitleColor(number)
                                        DBManager.daoSession!!.apply {
                                            data.color = number
                                            bookmarkBeanDao.update(data)
                                        }
                                        val bgShape =
                                            itemView.dataTitle?.background as GradientDrawable
                                        bgShape.setColor(ContextCompat.getColor(mContext, textColor))
                                    }
                                    itemView.dataTitle?.visibility = View.VISIBLE
                                    itemView.dataTitle?.text = dataTitle
                                    // Returning true marks the failure as handled, so Glide does
                                    // not apply its own failure handling to the target.
                                    return true
                                }

                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    // Returning false lets Glide place the loaded drawable into
                                    // faviconView as usual.
                                    return false
                                }
                            })
                            .apply(options)
                            .into(itemView.faviconView)
                        // The badge is hidden right away; it reappears only if the asynchronous
                        // load fails.
                        itemView.dataTitle?.visibility = View.GONE
                    }
                }
            }
        }
        if (mCheckedList.contains(data)) {
            itemView.checkImage?.setImageResource(R.drawable.icon_cb_checked)
        } else {
            itemView.checkImage?.setImageResource(R.drawable.icon_cb_uncheck)
        }
        if (editMode) {
            itemView.checkImage?.visibility = View.VISIBLE
            itemView.editAndMove?.visibility = View.VISIBLE
        } else {
            itemView.checkImage?.visibility = View.GONE
            itemView.editAndMove?.visibility = View.GONE
            // Leaving edit mode drops the row from the selection, but only when the row is
            // rebound, so rows that are not rebound keep their checked state until then.
            if (mCheckedList.contains(data)) {
                mCheckedList.remove(data)
            }
        }
        // Swipe menus are disabled while editing so a swipe cannot compete with selection taps.
        val leftSlidingEnable = !editMode
        itemView.itemBox?.setSlidingEnable(leftSlidingEnable)
        val isTop = data.isTop
        itemView.sliding_menu_top.text = if (isTop == true) "取消置顶" else "置顶"
        itemView.itemBox.onFinishInflate()
        val isTop1 = data.isTop
        // The pinned tag appears only for pinned rows outside edit mode; a null isTop counts as
        // not pinned.
        val topTagVisibility = if (isTop1 == true && !editMode) View.VISIBLE else View.GONE
        itemView.topTag.visibility = topTagVisibility
        //条目点击事件
        itemView.itemBox?.setOnClickListener {
            //侧滑状态下不响应点击
            if (itemView.itemBox?.isSliding() == true) {
                return@setOnClickListener
            }
            // In edit mode a tap toggles selection; otherwise it is passed on as an item click.
            if (isEditMode()) {
                if (mCheckedList.contains(data)) {
                    mCheckedList.remove(data)
                } else {
                    mCheckedList.add(data)
                }
                mCallback?.onSelectionChanged(mCheckedList.size, isCheckAll())
                // The row's current position is looked up, since rows may have moved since bind.
                notifyItemChanged(mDatas.indexOf(data))
            } else {
                mCallback?.onItemClick(data)
            }
        }
        //长按事件
        itemView.itemBox?.setOnLongClickListener {
            //侧滑状态下不响应点击
            if (itemView.itemBox?.isSliding() == true) {
                return@setOnLongClickListener false
            }
            if (!isEditMode()) {
                // The callback gets realPosition as captured at bind time, and the long-pressed
                // row also starts out selected.
                mCallback?.onItemLongPress(realPosition, data)
                if (mCheckedList.contains(data)) {
                    mCheckedList.remove(data)
                } else {
                    mCheckedList.add(data)
                }
                mCallback?.onSelectionChanged(mCheckedList.size, isCheckAll())
                notifyItemChanged(realPosition)
                // Returning true consumes the long press; in edit mode false is returned so the
                // event is not consumed.
                return@setOnLongClickListener true
            }
            false
        }
        //选择事件
        itemView.checkImage?.setOnClickListener {
            if (mCheckedList.contains(data)) {
                mCheckedList.remove(data)
            } else {
                mCheckedList.add(data)
            }
            mCallback?.onSelectionChanged(mCheckedList.size, isCheckAll())
            // Checkbox taps rebind every row instead of just this one.
            notifyDataSetChanged()
        }
        //编辑事件
        itemView.bookmarkEdit?.setOnClickListener {
            mCallback?.onEditBookmark(data)
        }
        // Pinned rows hide the drag handle, so only unpinned rows can start a drag.
        if (data.isTop == true) {
            itemView.bookmarkMove.visibility = View.GONE
        } else {
            itemView.bookmarkMove.visibility = View.VISIBLE
        }
        //拖拽事件
        itemView.bookmarkMove?.setOnLongClickListener {
            mCallback?.onMoveStart(data)
            // Returning false leaves the long press unconsumed after reporting the move start.
            false
        }
        //置顶/取消置顶
        itemView.sliding_menu_top.setOnClickListener {
            // The pin flag is toggled, with null treated as unpinned, and saveDate is restamped to
            // now before the row is removed and re-inserted.
            data.isTop=!(data.isTop==true)
            data.action="edit"
            data.saveDate = System.currentTimeMillis().toString()
            removeItem(data)
            if (data.isTop == true) {
                data.lastModified=System.currentTimeMillis().toString()
                addFirstItem(data)
            } else {
                // The new slot is found by merging the row back in, sorting by saveDate newest
                // first, and counting pinned rows ahead of it; with 2 pinned rows and the freshly
                // stamped row newest among the rest, newPosition is 2 + 0 = 2.
                val list = datas.toMutableList()
                list.add(data)
                if (list.size>1) {
                    // saveDate values are strings, so this sort is lexical, which matches numeric
                    // order only while the millisecond strings have equal length.
                    list.sortWith(compareByDescending { it.saveDate })
                }
                val topList = list.filter {
                    it.isTop==true
                }
                list.removeAll(topList)
                val newPosition = topList.size+list.indexOf(data)
                addItem(newPosition, data)
            }
            // The toggled bean is written to the DAO only when a session exists.
            DBManager.daoSession?.apply {
                if (bookmarkBeanDao!=null)
                    bookmarkBeanDao.update(data)
            }
            // Cloud sync runs only when the context is BookmarkAndWebHistoryActivity; the cast
            // check lets mContext be used as that activity.
            if (mContext as? BookmarkAndWebHistoryActivity != null){
                mContext.syncSingeEdit2CloudData()
            }
        }
        itemView.sliding_menu_edit.setOnClickListener {
            mCallback?.onEditBookmark(data)
        }
        itemView.sliding_menu_delete.setOnClickListener {
            mCallback?.onDeleteBookmarks(mutableListOf(data))
        }
    }

    /**
     * 设置编辑模式
     * @param editMode Boolean 编辑模式
     */
    fun setEditMode(editMode: Boolean) {
        // Repeating the current mode does nothing, so onEditModeExit fires only on a real change
        // from editing to not editing.
        if (this.editMode == editMode) {
            return
        }
        this.editMode = editMode
        //刷新
        notifyDataSetChanged()
        if (!editMode) {
            //如果是退出编辑模式，回调
            mCallback?.onEditModeExit()
        }
    }

    /**
     * 设置回调
     */
    fun setOperateCallback(callback: OperateCallback) {
        mCallback = callback
    }

    /**
     * 获取所有选中的书签列表
     * @return MutableList<BookmarkBean>
     */
    fun getSelectedBookmarks(): MutableList<BookmarkBean> {
        // The adapter's own list is returned, so later selection changes show up in it and changes
        // made by the caller affect the adapter.
        return mCheckedList
    }

    /**
     * 排序
     */
    fun sort(){
        // Newest saveDate comes first; compareValues puts nulls first when ascending, so the
        // reversed order puts null saveDate rows last. No notify is sent, so the caller must
        // refresh the list.
        Collections.sort(mDatas) { o1, o2 -> compareValues(o2.saveDate, o1.saveDate) }
    }


    /**
     * 全选
     */
    fun checkAll() {
        mCheckedList.clear()
        mCheckedList.addAll(mDatas)
        mCallback?.onSelectionChanged(mCheckedList.size, isCheckAll())
        notifyDataSetChanged()
    }

    /**
     * 取消全选
     */
    fun unCheckAll() {
        mCheckedList.clear()
        mCallback?.onSelectionChanged(mCheckedList.size, isCheckAll())
        notifyDataSetChanged()
    }

    /**
     * 删除已选中的书签
     */
    fun deleteChecked() {
        // The callback receives the live checked list, which is cleared right after it returns, so
        // the callback must use or copy it before returning.
        mCallback?.onDeleteBookmarks(mCheckedList)
        mCheckedList.clear()
        mCallback?.onSelectionChanged(mCheckedList.size, isCheckAll())
        // Edit mode ends only if mDatas is already empty here, which depends on the callback
        // removing the rows before it returns.
        if (mDatas.size == 0) {
            setEditMode(false)
        }
    }

    /**
     * Always reports success without moving anything; the reordering is done in onItemMove.
     */
    override fun onItemMoved(fromPosition: Int, toPosition: Int): Boolean {
        return true
    }

    override fun onItemDismiss(position: Int) {

    }

    /**
     * Maps stored colour codes 1 to 3 to colour resources; any other value gets the first colour.
     */
    private fun getTextTitleColor(currentColor: Int): Int {
        when (currentColor) {
            1 -> {
                return R.color.homebookmark1
            }
            2 -> {
                return R.color.homebookmark2
            }
            3 -> {
                return R.color.homebookmark3
            }
        }
        return R.color.homebookmark1
    }

    /**
     * 判断是否全选了
     * @return Boolean 选中数据列表长度和数据长度相等时为true,反之为false
     */
    private fun isCheckAll(): Boolean {
        // Compares sizes only, so an empty list with nothing checked counts as all checked.
        return mDatas.size == mCheckedList.size
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // A move is refused when the target row has no user web ID, when the target is pinned, or
        // when it would cross between a folder and a link.
        if (mDatas.get(toPosition).getUserWebID() == null) return false
        if (mDatas[toPosition]?.isTop==true){
            return false
        }
        if (TextUtils.isEmpty(mDatas[fromPosition].url) && !TextUtils.isEmpty(mDatas[toPosition].url))
            return false
        if (!TextUtils.isEmpty(mDatas[fromPosition].url) && TextUtils.isEmpty(mDatas[toPosition].url)) return false
        //更新数据更新界面
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(mDatas, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(mDatas, i, i - 1)
            }
        }
        // After the shift, the rows now at the two end positions exchange saveDate values, and
        // only those two rows are written to the DAO.
        val from_modify: String = mDatas[fromPosition].getSaveDate()
        mDatas[fromPosition].setSaveDate(mDatas[toPosition].getSaveDate())
        mDatas[toPosition].setSaveDate(from_modify)
        notifyItemMoved(fromPosition, toPosition)
        val session = DBManager.daoSession!!
        session.bookmarkBeanDao.update(mDatas[fromPosition])
        session.bookmarkBeanDao.update(mDatas[toPosition])
        return true
    }

    /**
     * 书签操作的回调
     */
    interface OperateCallback {
        /**
         * These methods are the adapter's only way to report edits, deletes, selection counts,
         * drag starts, taps and long presses.
         */
        fun onEditBookmark(data: BookmarkBean)
        fun onEditModeExit()
        fun onDeleteBookmarks(list: MutableList<BookmarkBean>)
        fun onSelectionChanged(checkedCount: Int, checkedAll: Boolean)
        fun onMoveStart(data: BookmarkBean)
        fun onItemClick(data: BookmarkBean)
        fun onItemLongPress(realPosition: Int, data: BookmarkBean)
    }

    inner class ViewHolder(view: View) : Holder(view)

    /**
     * Used only to break out of the title scan in onBind.
     */
    class MyException : Exception()
}
