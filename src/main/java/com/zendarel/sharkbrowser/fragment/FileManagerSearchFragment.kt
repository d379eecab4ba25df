/*
 * Provides a search screen that filters the files under the download directory by name. setTopBar
 * swaps in a search bar and wires its clear, exit and text-change handlers. Every text change runs
 * showSearchResult, which empties the list, filters the files on a background thread, and posts
 * the matches back. A generation counter drops any late result from a superseded search. onResume
 * clears the input and opens the keyboard.
 */
package com.zendarel.sharkbrowser.fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.manager.FileManager
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class FileManagerSearchFragment : FileManagerBaseFragment(FileGroup.DOWNLOAD) {

    /**
     * Bumped by each search. A background result is applied only if its captured value still
     * matches, e.g. typing "ab" (1) then "abc" (2) discards the result for "ab".
     */
    private var searchGeneration = 0


    override fun setTopBar() {
        // Clears the existing top bar first so the inflated search bar replaces it rather than
        // stacking beside it.
        requireView().findViewById<FrameLayout>(R.id.topbar).removeAllViews()
        View.inflate(
            requireContext(),
            R.layout.view_file_manager_top_search_bar,
            requireView().findViewById<FrameLayout>(R.id.topbar)
        )
        requireView().findViewById<RelativeLayout>(R.id.searchToolbar).visibility = View.VISIBLE
        mFileMangerAdapter?.showSearchList()
        requireView().findViewById<ImageView>(R.id.clearInput).setOnClickListener {
            // Setting the text fires afterTextChanged, which clears the list through the
            // empty-keyword path.
            requireView().findViewById<EditText>(R.id.searchInput).setText("")
        }

        //退出搜索
        requireView().findViewById<TextView>(R.id.exitSearch).setOnClickListener {
            if (getMInputManager() != null && getMInputManager()!!.isActive) {
                getMInputManager()?.hideSoftInputFromWindow(
                    requireView().findViewById<EditText>(R.id.searchInput).windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
            removeFragmentFromActivity(this)
        }

        //输入框文字变化监听
        requireView().findViewById<EditText>(R.id.searchInput).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(etChangable: Editable?) {
                // Trimming makes whitespace-only input count as empty, so it runs no search.
                showSearchResult(requireView().findViewById<EditText>(R.id.searchInput).text.toString().trim())
            }
        })
    }

    override fun initData() {
    }

    override fun onResume() {
        super.onResume()
        //打开键盘
        requireView().findViewById<EditText>(R.id.searchInput).text.clear()
        requireView().findViewById<EditText>(R.id.searchInput).requestFocus()
        getMInputManager()?.showSoftInput(requireView().findViewById<EditText>(R.id.searchInput), 0)

    }

    private fun showSearchResult(keyword: String) {
        val generation = ++searchGeneration
        mFileMangerAdapter?.clear()
        // With an empty keyword the list stays cleared and the result-count label keeps its
        // previous text.
        if (keyword.isEmpty()) {
            return
        } else {
            doAsync {
                val fileManager = FileManager
                // If no download directory is returned, nothing is posted and the list stays
                // empty.
                fileManager.getDownloadFileDir()?.run {
                    // 在下载目录的所有文件中按文件名筛选
                    val findData = fileManager.getAllChildFiles(File(this)).filter {
                        // Case-sensitive substring match on the file name.
                        it.downloadName.contains(keyword)
                    }

                    uiThread {
                        // Skips stale results. The null-view check keeps requireView from throwing
                        // after the view is destroyed.
                        if (generation != searchGeneration || view == null) return@uiThread
                        mFileMangerAdapter?.addMoreDatas(findData)
                        requireView().findViewById<TextView>(R.id.searchResult).text =
                            "搜索结果(${findData.size})"
                    }
                }
            }


        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onFileClik(data: DownloadFileBean, isFolder: Boolean) {
        //关闭键盘
        if (getMInputManager() != null && getMInputManager()!!.isActive) {
            // Hides the keyboard before the base class handles the click.
            getMInputManager()?.hideSoftInputFromWindow(
                requireView().findViewById<EditText>(R.id.searchInput).windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
        super.onFileClik(data, isFolder)
    }


}
