/*
 * Lists NovelWeb entries as rows of text and passes the tapped entry to a NameListener set through
 * setListener. Taps made before a listener is set do nothing.
 */
package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.bean.BookShopBean
import com.zendarel.sharkbrowser.widget.recyclerviewdraghelper.ItemTouchHelperViewHolder

class BookShopNameAdapter(private val mContext: Context, mDatas: MutableList<BookShopBean.NovelWeb>) :
        CommonRecyclerAdapter<BookShopBean.NovelWeb>(mContext, mDatas) {
    private var listener: NameListener? = null


    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = mInflater!!.inflate(R.layout.item_bookshop_shopname, parent, false)
        return ViewHolder(view)
    }

    override fun onBind(holder: RecyclerView.ViewHolder?, realPosition: Int, data: BookShopBean.NovelWeb) {
        holder?.itemView?.findViewById<TextView>(R.id.name)?.text = data.text
        // Only the name text view is clickable, not the whole row. The click handler is attached
        // again on each bind, so a recycled row reports the entry it now shows.
        holder?.itemView?.findViewById<TextView>(R.id.name)?.setOnClickListener {
            listener?.onItemClick(data)
        }
    }

    fun setListener(nameListener: NameListener) {
        listener = nameListener
    }

    /**
     * The drag callbacks are empty, so selecting or releasing a row during a drag leaves its look
     * unchanged.
     */
    inner class ViewHolder(private var view: View) : Holder(view),
        ItemTouchHelperViewHolder {
        override fun onItemSelected() {
        }

        override fun onItemClear() {
        }
    }

    interface NameListener {

        fun onItemClick(data: BookShopBean.NovelWeb)

    }

}
