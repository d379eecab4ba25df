package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean

/** Folders a file can be moved into; a tap opens the folder, or moves into it for the move dialog. */
class MoveFilesAdapter(context: Context, list: MutableList<DownloadFileBean>) :
    CommonRecyclerAdapter<DownloadFileBean>(context, list) {

    var data: List<DownloadFileBean>
        get() = mDatas
        set(value) {
            mDatas.clear()
            mDatas.addAll(value)
            notifyDataSetChanged()
        }

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent!!.context).inflate(R.layout.item_move_file, parent, false)) {}

    private var mMoveClickListener: OnItemMoveClickListener? = null

    interface OnItemMoveClickListener {
        fun onItemMoveClick(downloadFileBean: DownloadFileBean)
    }

    /** A tap on a folder then moves the files into it instead of opening it. */
    fun setOnItemMoveClickListener(listener: OnItemMoveClickListener) {
        mMoveClickListener = listener
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, position: Int, model: DownloadFileBean) {
        viewHolder!!.itemView.findViewById<TextView>(R.id.moveFileName).text = model.downloadName
        mMoveClickListener?.let { listener ->
            viewHolder.itemView.setOnClickListener { listener.onItemMoveClick(model) }
        }
    }
}
