package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import net.telsario.novelreader.prefs.ReaderPrefs
import net.telsario.novelreader.util.formatDate

/** The reader's chapter bookmarks: the marked text and when it was marked, in the reader's day or night colour. */
class NovelBookmarkAdapter(private val mContext: Context, mDatas: MutableList<NovelBookMarkBean>) :
    CommonRecyclerAdapter<NovelBookMarkBean>(mContext, mDatas) {

    private var textColor = getTextColor()

    private fun getTextColor() = ContextCompat.getColor(
        mContext, if (ReaderPrefs.isNightMode(mContext)) R.color.reader_font_night else R.color.reader_font_day
    )

    /** Takes the colour again after the reader switched between day and night. */
    fun reset() {
        textColor = getTextColor()
    }

    override fun onCreate(viewGroup: ViewGroup?, i: Int): RecyclerView.ViewHolder =
        Holder(mInflater!!.inflate(R.layout.item_novel_bookmark, viewGroup, false))

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, position: Int, model: NovelBookMarkBean) {
        viewHolder!!.itemView.findViewById<TextView>(R.id.bookmarkText).apply {
            text = model.prefixText
            setTextColor(textColor)
        }
        viewHolder!!.itemView.findViewById<TextView>(R.id.bookmarkTime).text =
            formatDate(model.updateTime ?: 0L, "yyyy-MM-dd HH:mm")
    }
}
