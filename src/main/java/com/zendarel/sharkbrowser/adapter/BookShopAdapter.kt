package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.bean.BookShopBean

/** The book shop's groups: each group's title over a grid of its site names; a tapped site goes to the listener. */
class BookShopAdapter(private val mContext: Context, mDatas: MutableList<BookShopBean>) :
    CommonRecyclerAdapter<BookShopBean>(mContext, mDatas) {

    interface OnBookClickListener {
        fun onBookClick(data: BookShopBean.NovelWeb)
    }

    private var listener: OnBookClickListener? = null

    fun setOnBookClickListener(listener: OnBookClickListener) {
        this.listener = listener
    }

    override fun onCreate(viewGroup: ViewGroup?, i: Int): RecyclerView.ViewHolder =
        Holder(mInflater!!.inflate(R.layout.item_bookshop, viewGroup, false))

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, position: Int, model: BookShopBean) {
        viewHolder!!.itemView.findViewById<TextView>(R.id.bookShopTitle).text = model.title
        viewHolder!!.itemView.findViewById<RecyclerView>(R.id.bookShopNames).apply {
            layoutManager = GridLayoutManager(mContext, 3)
            adapter = BookShopNameAdapter(mContext, (model.list ?: listOf()).toMutableList()).apply {
                setListener(object : BookShopNameAdapter.NameListener {
                    override fun onItemClick(data: BookShopBean.NovelWeb) {
                        listener?.onBookClick(data)
                    }
                })
            }
        }
    }
}
