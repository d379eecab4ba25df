/*
 * Searches browsing history by page title as the user types, and returns a picked entry's URL to
 * the hosting activity. initFragment runs initView, which creates an empty adapter, gets the input
 * method service and focuses the search box, and then initEvent, which attaches the listeners.
 * Every text change calls searchHistoryByKeyword, which queries the database, replaces the
 * adapter's items and updates the result count. Tapping a result sets RESULT_OK with a "url"
 * extra, finishes the activity and logs an analytics event.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.WebHistoryAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.WebHistoryBean
import com.zendarel.sharkbrowser.db.dao.WebHistoryBeanDao
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.calsavik.base.GAManager
import kotlinx.android.synthetic.main.fragment_webhistory_search.*

/**
 * 功能：用于搜索历史浏览记录
 */
class WebHistorySearchFragment: BaseFragment() {
    // 得到输入法的上下文
    private var mInputMethodManager: InputMethodManager? = null
    private var mWebHistoryAdapter: WebHistoryAdapter? = null

    override fun setLayoutId(): Int = R.layout.fragment_webhistory_search

    private fun initView(){
        mWebHistoryAdapter = WebHistoryAdapter(context!!, arrayListOf())
        historyListView.adapter = mWebHistoryAdapter

        mInputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

        // Focus and the keyboard are requested 150 ms later instead of right away, once the view
        // set-up in this method has finished.
        searchInput.postDelayed({
            searchInput.isFocusable = true
            searchInput.isFocusableInTouchMode = true
            searchInput.requestFocus()
            mInputMethodManager?.showSoftInput(searchInput, 0)
        }, 150)
    }

    private fun initEvent(){
        searchInput.setOnClickListener {
            searchInput.requestFocus()
            mInputMethodManager?.showSoftInput(searchInput, 0)
        }

        exitSearch.setOnClickListener {
            //隐藏输入法键盘
            mInputMethodManager?.hideSoftInputFromWindow(exitSearch.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            removeFragmentFromActivity(this)
        }

        searchInput.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // The text is trimmed, so "  news " searches for "news" and input of only spaces
                // counts as empty and clears the list.
                val keywordStr = searchInput.text.toString().trim()
                searchHistoryByKeyword(keywordStr)
            }
        })

        mWebHistoryAdapter?.setOnItemClick(object : CommonRecyclerAdapter.OnItemClick<WebHistoryBean>{
            override fun onItemClick(position: Int, data: WebHistoryBean) {
                val intent = Intent()
                intent.putExtra("url", data.url)
                // This finishes the whole host activity, not just this fragment. activity!! throws
                // if the fragment is already detached.
                activity!!.setResult(Activity.RESULT_OK, intent)
                activity!!.finish()

                // The event is still sent after finish(), because finish() does not stop the rest
                // of this callback.
                GAManager.Builder()
                    .setCategory(getString(R.string.ga_category_history))
                    .setAction(getString(R.string.ga_event_history_click))
                    .setLabel(data.url.toString())
                    .submit()
            }
        })
    }

    /**
     * 根据关键字进行模糊搜索
     */
    private fun searchHistoryByKeyword(keyword: String) {
        // Empty input skips the database, shows a count of 0 and empties the list.
        if(keyword.isEmpty()){
            searchResult.text = "搜索结果(0)"
            mWebHistoryAdapter?.clear()
        }else{
            // If there is no DAO session, the method returns and leaves the earlier results and
            // count on screen.
            val webHistoryDao = DBManager.daoSession?.webHistoryBeanDao ?: return
            // Matching is a LIKE substring match on Title only, not URL, with newest BrowseDate
            // first. For example, "ne" matches "Daily News". A % or _ typed by the user acts as a
            // wildcard.
            val searchHistoryList = webHistoryDao.queryBuilder()
                .where(WebHistoryBeanDao.Properties.Title.like("%$keyword%"))
                .orderDesc(WebHistoryBeanDao.Properties.BrowseDate)
                .list()
            // Clearing first makes each search replace the list instead of adding to it.
            mWebHistoryAdapter?.clear()
            mWebHistoryAdapter?.addNewDatas(searchHistoryList)
            searchResult.text = "搜索结果(${searchHistoryList.size})"
        }
    }

    override fun initFragment() {
        // initView must run first, because initEvent sets the item click on mWebHistoryAdapter. If
        // it were null, the ?. call would skip the click setup without any error.
        initView()
        initEvent()
    }
}
