/*
 * Shows blocked ad domains in a RecyclerView, one row per WebAdBean with its domain and a delete
 * control. Tapping delete deletes every WebAdBean record in the database whose domain matches that
 * row, then removes the row from the adapter's list.
 */
package com.zendarel.sharkbrowser.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.WebAdBean
import com.zendarel.sharkbrowser.db.dao.WebAdBeanDao
import com.zendarel.sharkbrowser.db.DaoHelper

class BlockedAdAdapter(mContext: Context, mDatas: MutableList<WebAdBean>) : CommonRecyclerAdapter<WebAdBean>(mContext, mDatas) {

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val inflater = mInflater!!
        val inflate = inflater.inflate(R.layout.item_blocked_ad, parent, false)
        return ViewHolder(inflate)
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: WebAdBean) {
        viewHolder!!.itemView.findViewById<TextView>(R.id.domain).text = data.domain
        viewHolder.itemView.findViewById<TextView>(R.id.delete).setOnClickListener {
            // The session is read when the row is tapped, not when it is bound; the !! throws if
            // DBManager has no session yet.
            val session = DBManager.daoSession!!
            session.webAdBeanDao.let { webAdBeanDao ->
                // 删除数据库中该域名的所有拦截记录
                val datas = DaoHelper.queryBuilder(webAdBeanDao)
                        .where(WebAdBeanDao.Properties.Domain.eq(data.domain)).list()
                // Matching on domain means duplicate records for the same domain are all deleted,
                // not only this row's bean.
                DaoHelper.deleteList(session.webAdBeanDao, datas)
            }
            removeItemAt(realPosition)
        }

    }

    inner class ViewHolder(view: View) : CommonRecyclerAdapter.Holder(view)

}
