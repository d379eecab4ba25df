/*
 * Lists bookmark folders for single selection, showing each title and indenting its icon by folder
 * level. The one checked position gets a check mark. Folders given to setUnEnableFolders are
 * dimmed and ignore taps. A tap on any other row replaces the checked position, reports the folder
 * through OnFolderClickListener and rebinds every row so the mark moves.
 */
package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.ext.dpToPx

class BookMarkFolderAdapter(
    var mContext: Context,
    mDatas: MutableList<BookmarkBean>
) :
    CommonRecyclerAdapter<BookmarkBean>(mContext, mDatas) {
    /**
     * Stores adapter positions, and the click handler keeps at most one entry.
     */
    private var checkedPositions: MutableList<Int> = ArrayList()
    /**
     * Looked up with contains, so matching relies on BookmarkBean equality.
     */
    private var unEnableFolders : MutableList<BookmarkBean> = ArrayList()

    private var itemClickListener : OnFolderClickListener?= null

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val itemView = mInflater!!.inflate(R.layout.item_bookmark_folder, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBind(holder: RecyclerView.ViewHolder?, pos: Int, t: BookmarkBean) {
        holder?.itemView?.apply {
            if (checkedPositions.contains(pos)){
                findViewById<ImageView>(R.id.iconSelect)?.visibility = View.VISIBLE
            }else{
                findViewById<ImageView>(R.id.iconSelect)?.visibility = View.GONE
            }
            findViewById<TextView>(R.id.folderName).text = t.title

            this.setOnClickListener {
                if (unEnableFolders.contains(t)){
                    return@setOnClickListener
                }
                // Tapping the row that is already checked keeps the selection but still notifies
                // the listener.
                if (!checkedPositions.contains(pos)){
                    checkedPositions.clear()
                    checkedPositions.add(pos)
                }
                itemClickListener?.onFolderSelected(t)
                // Rebinds every row because the previously checked row also needs its mark hidden.
                notifyDataSetChanged()
            }

            findViewById<ImageView>(R.id.folder_icon).apply {
                this.layoutParams = (this.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    t.folderLevel?.let { level ->
                        if (level==0) leftMargin = 0 else{
                            // The indent grows by 45dp per level; for example, level 2 gets twice
                            // the pixel value of 45dp. A null or 0 level gets no margin.
                            leftMargin = level*( 45f.dpToPx)
                        }
                    } ?: run { leftMargin = 0 }
                }
            }

            if (unEnableFolders.contains(t)){
                this.alpha = 0.5f
            }else{
                this.alpha = 1f
            }

            findViewById<ImageView>(R.id.folder_icon).run {
                // Hides the folder icon only for the two fixed root folders, each matched by both
                // ID and title.
                if (t.folderID=="11111111"&&t.title== "主页书签"
                    ||
                    t.folderID=="22222222"&&t.title== "列表书签"){
                    visibility = View.GONE
                }else{
                    visibility = View.VISIBLE
                }
            }
        }
    }

    inner class ViewHolder(view: View) : Holder(view)


    /* 设置不可选项 */
    fun setUnEnableFolders(folders: MutableList<BookmarkBean>) {
        /**
         * Only replaces the reference, so dimming and blocked taps show up only on rows bound
         * afterwards.
         */
        this.unEnableFolders = folders
    }

    fun setOnFolderClick(onItemClick: OnFolderClickListener) {
        this.itemClickListener = onItemClick
    }

    interface OnFolderClickListener{
        fun onFolderSelected(bookmark: BookmarkBean)
    }
}
