/*
 * Loads reading history once in onViewCreated, latest update first, into a list adapter; a tap
 * returns the chapter url to the calling activity as its result and finishes it. Selection is all
 * or nothing: setAllSelected sets one flag, every row's checkbox follows it, and deleteSelected
 * removes the rows from the database and the list only while the flag is set. showEmpty shows the
 * empty view whenever the adapter holds no rows.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.WebNovelHistoryBean
import com.zendarel.sharkbrowser.db.dao.WebNovelHistoryBeanDao
import com.zendarel.sharkbrowser.db.dbDeleteAll
import com.zendarel.sharkbrowser.db.dbQuery

/** The web novels read lately, newest first; a tap goes back to the page to go on reading, and all can be selected and deleted. */
class BookHistoryFragment : Fragment() {

    /**
     * The only selection state; rows keep none of their own.
     */
    private var allSelected = false
    private var historyAdapter: HistoryAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_book_history, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing session or dao yields an empty list rather than a crash.
        val histories = DBManager.daoSession?.webNovelHistoryBeanDao?.dbQuery()
            ?.orderDesc(WebNovelHistoryBeanDao.Properties.UpdateTime)?.list() ?: listOf()
        historyAdapter = HistoryAdapter(histories.toMutableList())
        view.findViewById<RecyclerView>(R.id.bookHistoryList).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = historyAdapter
        }
        historyAdapter?.setOnItemClick(object : CommonRecyclerAdapter.OnItemClick<WebNovelHistoryBean> {
            override fun onItemClick(position: Int, data: WebNovelHistoryBean) {
                // Like the shelf: the page's url goes back to the browser, which opens it.
                activity?.apply {
                    // The caller finds the chapter url in the "url" extra of its activity result.
                    setResult(Activity.RESULT_OK, Intent().putExtra("url", data.chapterUrl))
                    finish()
                }
            }
        })
        // Runs after the adapter is attached, so the empty view reflects the loaded rows.
        showEmpty()
    }

    fun isAllSelected() = allSelected

    fun setAllSelected(selected: Boolean) {
        allSelected = selected
        // Rebinds every row so onBind picks up the new flag.
        historyAdapter?.notifyDataSetChanged()
    }

    fun deleteSelected() {
        // Nothing is deleted unless every row is selected.
        if (!allSelected) return
        val adapter = historyAdapter ?: return
        // toList copies the rows before clear empties the adapter's list.
        DBManager.daoSession?.webNovelHistoryBeanDao?.dbDeleteAll(adapter.datas.toList())
        adapter.clear()
        showEmpty()
    }

    private fun showEmpty() {
        view?.findViewById<View>(R.id.bookHistoryEmpty)?.visibility =
            if (historyAdapter?.datas.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * An inner class so onBind can read allSelected; requireContext means it must be built while
     * the fragment is attached.
     */
    inner class HistoryAdapter(histories: MutableList<WebNovelHistoryBean>) :
        CommonRecyclerAdapter<WebNovelHistoryBean>(requireContext(), histories) {

        override fun onCreate(viewGroup: ViewGroup?, i: Int): RecyclerView.ViewHolder =
            Holder(mInflater!!.inflate(R.layout.item_book_history, viewGroup, false))

        override fun onBind(viewHolder: RecyclerView.ViewHolder?, position: Int, model: WebNovelHistoryBean) {
            viewHolder!!.itemView.findViewById<TextView>(R.id.bookHistoryName).text = model.bookName
            viewHolder!!.itemView.findViewById<TextView>(R.id.bookHistoryUrl).text = model.chapterUrl
            viewHolder!!.itemView.findViewById<CheckBox>(R.id.bookHistoryCheck).apply {
                // Every bind sets both visibility and check from the flag, so recycled rows never
                // keep a stale state.
                visibility = if (allSelected) View.VISIBLE else View.GONE
                isChecked = allSelected
            }
        }
    }
}
