package com.zendarel.sharkbrowser.module

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.BlockedAdAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.DaoHelper
import com.zendarel.sharkbrowser.db.bean.WebAdBean
import com.zendarel.sharkbrowser.db.dao.WebAdBeanDao
import com.zendarel.sharkbrowser.manager.AdBlockManager
import com.zendarel.sharkbrowser.module.webwidget.KingWebHelper

/**
 * The ad-block manager's list: first the sites with blocked elements (one row each); a tap on a
 * site tells the listener its name and lists that site's blocked elements. It can also list the
 * sites of the white list. Every row can be deleted.
 */
class WebAdManagerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    private var listener: ((String) -> Unit)? = null
    private val adDao get() = DBManager.daoSession!!.webAdBeanDao

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = BlockedAdAdapter(context, DaoHelper.queryAll(adDao).distinctBy { it.domain }.toMutableList()).apply {
            setOnItemClick(object : CommonRecyclerAdapter.OnItemClick<WebAdBean> {
                override fun onItemClick(position: Int, data: WebAdBean) {
                    listener?.invoke(data.domain)
                    showSite(data.domain)
                }
            })
        }
    }

    fun setListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    fun showSite(site: String) {
        val ads = DaoHelper.queryBuilder(adDao).where(WebAdBeanDao.Properties.Domain.eq(site)).list()
        adapter = RowAdapter(context, ads, { it.src.orEmpty().ifEmpty { it.href.orEmpty() } }) {
            adDao.delete(it)
            AdBlockManager.updateUserAddAd()
        }
    }

    /** The sites that 网站设置 lets show their ads; a delete blocks a site's ads again. */
    fun showWhitelist() {
        adapter = RowAdapter(context, KingWebHelper.adBlockWhiteList().toMutableList(), { it }) { KingWebHelper.removeFromAdBlockWhiteList(it) }
    }

    // One text per row, with a delete button that drops the row and its stored entry.
    private class RowAdapter<T>(context: Context, rows: MutableList<T>, private val text: (T) -> String,
                                private val onDelete: (T) -> Unit) : CommonRecyclerAdapter<T>(context, rows) {

        override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder =
            Holder(mInflater!!.inflate(R.layout.item_blocked_ad, parent, false))

        override fun onBind(viewHolder: RecyclerView.ViewHolder?, position: Int, model: T) {
            viewHolder!!.itemView.findViewById<TextView>(R.id.domain).text = text(model)
            viewHolder.itemView.findViewById<View>(R.id.delete).setOnClickListener {
                onDelete(model)
                removeItem(model)
            }
        }
    }
}
