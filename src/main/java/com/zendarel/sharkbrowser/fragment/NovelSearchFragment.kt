/*
 * Lets the user enter a novel title or pick a saved keyword, then records it in the search history
 * and hands a mobile Baidu search URL back to the hosting activity. initFragment wires the input,
 * cancel and delete controls and loads the saved history from the DAO into the adapter. Both the
 * Enter key and a history-row tap lead to toSearchNovel, which is the only place a result is set
 * and the activity finished. onResume focuses the input and raises the keyboard after a short
 * delay.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.SearchKeywordAndHistoryAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.DaoHelper
import com.zendarel.sharkbrowser.db.bean.NovelSearchHistory
import com.zendarel.sharkbrowser.db.bean.SearchBean
import com.zendarel.sharkbrowser.ext.hideKeyboard
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import kotlinx.android.synthetic.main.fragment_novel_search.*
import java.net.URLEncoder

/**
 * @Describe 搜索
 */
class NovelSearchFragment : BaseFragment() {
    /**
     * Created only when DBManager.daoSession is non-null, so the delete and click paths reach it
     * through safe calls.
     */
    private var mSearchKeywordAdapter: SearchKeywordAndHistoryAdapter? = null



    override fun setLayoutId(): Int {
        return R.layout.fragment_novel_search
    }

    override fun initFragment() {
        // Enter is consumed on both down and up so the field gets no default Enter handling, but
        // the search runs only on ACTION_DOWN, so one press searches once.
        novelSearchInput.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                //回车键
                if (event.action == KeyEvent.ACTION_DOWN) {
                    toSearchNovel()
                }
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        searchCancelBtn.setOnClickListener {
            if (mInputManager?.isActive == true) {
                mInputManager?.hideSoftInputFromWindow(novelSearchInput.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
            hideKeyboard()
        }

        novelSearchHistoryDelete.setOnClickListener {
            // The table is cleared before the adapter so the list matches storage; without a
            // session nothing is deleted and no toast appears.
            DBManager.daoSession?.let {
                it.novelSearchHistoryDao.deleteAll()
                mSearchKeywordAdapter?.clear()
                activity?.showToast("小说搜索记录已删除")
            }
        }

        val manager = LinearLayoutManager(context)
        novelSearchHistory.layoutManager = manager
        DBManager.daoSession?.let {
            val list = DaoHelper.queryAll(it.novelSearchHistoryDao).map { history ->
                return@map SearchBean().apply {
                    this.keyword = history.keyword
                    this.timestamp = history.updateTime
                }
            }.toMutableList()
            // 按时间倒序排列
            if (list.size > 1) {
                list.sortWith(HistoryTimeComparator())
            }
            // Sorting ascending then reversing gives newest first, for example timestamps 100,
            // 300, 200 become 100, 200, 300 and then 300, 200, 100; lists of zero or one skip the
            // sort.
            list.reverse()
            mSearchKeywordAdapter = SearchKeywordAndHistoryAdapter(requireContext(), list, 0)
            novelSearchHistory.adapter = mSearchKeywordAdapter
            mSearchKeywordAdapter?.setOnItemClick(object : CommonRecyclerAdapter.OnItemClick<SearchBean> {
                override fun onItemClick(position: Int, data: SearchBean) {
                    // A tap on a row searches at once, while onClick2 below only fills the field
                    // and puts the cursor at the end for editing.
                    novelSearchInput.setText(data.keyword)
                    toSearchNovel()
                }
            })
            mSearchKeywordAdapter?.setOnClickCallback(object : SearchKeywordAndHistoryAdapter.OnClickCallback {
                override fun onClick2(key: String) {
                    novelSearchInput.setText(key)
                    val text = novelSearchInput.text
                    text?.let {
                        novelSearchInput.setSelection(text.length)
                    }
                }
            })
        }
    }

    private fun toSearchNovel() {
        // Whitespace-only input trims to empty and stops here with a toast.
        val input = novelSearchInput.text.toString().trim()
        if (input.isEmpty()) {
            context?.showToast("请输入小说书名")
            return
        }
        DBManager.daoSession?.let {
            val history = NovelSearchHistory()
            history.keyword = input
            // The current time makes this keyword sort to the top of the history next time.
            history.setUpdateTime(System.currentTimeMillis())
            DaoHelper.insertOrReplace(it.novelSearchHistoryDao, history)
            val intent = Intent()
            // The keyword is URL-encoded as UTF-8 so spaces and non-ASCII titles survive in the
            // query, and "a b" becomes "a+b".
            val url = "https://m.baidu.com/s?from={key}&word={keyword}".replace("{key}", SettingsManager.getBaiduKey())
                .replace("{keyword}", URLEncoder.encode(input, "utf-8"))

            intent.putExtra("url", url)
            intent.putExtra("to_bookshelf", 0)
            hideKeyboard()
            // The result is set before finish so the caller receives the url; with no session none
            // of this runs and the activity stays open.
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The 200 ms delay gives the view time to be ready for focus, and the null checks cover a
        // view destroyed before the callback runs.
        novelSearchInput?.postDelayed({
            novelSearchInput?.isFocusable = true
            novelSearchInput?.isFocusableInTouchMode = true
            novelSearchInput?.requestFocus()
            mInputManager?.showSoftInput(novelSearchInput, 0)
        }, 200)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class HistoryTimeComparator : Comparator<SearchBean> {
        override fun compare(o1: SearchBean, o2: SearchBean): Int =
            compareValues(o1.timestamp, o2.timestamp)

    }
}
