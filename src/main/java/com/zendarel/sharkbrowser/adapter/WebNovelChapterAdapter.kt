/*
 * Shows novel chapters as RecyclerView pages, with one ChapterData's content in tv_content on each
 * page. Text size, line spacing and color are kept in the adapter for all pages. The setters
 * change them and call notifyDataSetChanged, so onBind applies the new values to every page it
 * binds.
 */
package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import net.telsario.novelreader.factory.ChapterData

class WebNovelChapterAdapter(val mContext: Context, mDatas: MutableList<ChapterData>) : CommonRecyclerAdapter<ChapterData>(mContext, mDatas) {
    /**
     * This value is in sp, because onBind assigns it to TextView.textSize.
     */
    private var textSize = 19f
    private var textColor = 0
    private var curTextSpacing = 1f

    fun setLineSpacing(spacing: Float) {
        curTextSpacing = spacing
        notifyDataSetChanged()
    }

    //刷新字体
    fun setTextColor(color: Int) {
        this.textColor = color
        notifyDataSetChanged()
    }

    fun setTextSize(size: Float) {
        this.textSize = size
        notifyDataSetChanged()
    }

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(mInflater!!.inflate(R.layout.item_novel_reader_page, parent, false))
    }

    // Updates the size without refreshing the list
    fun syzTextSize(size:Float){
        textSize=size
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: ChapterData) {

        viewHolder?.itemView?.findViewById<TextView>(R.id.tv_content)?.run {
            text = data.content
            textSize = this@WebNovelChapterAdapter.textSize
            setLineSpacing(0f, curTextSpacing)
            // 0 is the starting value and means no color has been chosen, so the color is left
            // untouched.
            if (textColor != 0) {
                viewHolder.itemView.findViewById<TextView>(R.id.tv_content).setTextColor(textColor)
            }
        }

    }

    inner class ViewHolder(view: View) : CommonRecyclerAdapter.Holder(view)
}
