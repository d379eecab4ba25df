/*
 * Lets the user add a custom search engine from a name field and a URL field. Save checks, in
 * order, that the name is non-empty, that the URL is non-empty and that the URL contains the %@
 * placeholder. It stops at the first failure and shows an error popup. On success it builds a
 * SearchEngine, stores it through SettingsManager, shows a success popup and removes the fragment.
 * Back hides the keyboard and removes the fragment, and a delayed task focuses the name field and
 * opens the keyboard.
 */
package com.zendarel.sharkbrowser.widget

import android.content.Context
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.SearchEngine
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.browser.LoadingPopupWindow
import kotlinx.android.synthetic.main.dialog_se_edit.*
import java.util.UUID

class SearchEngieEditFragment : BaseFragment() {
    /**
     * Fetched lazily inside the delayed focus task, so it stays null until that task runs; until
     * then the back handler skips hiding the keyboard.
     */
    private var mInputMethodManager: InputMethodManager? = null

    override fun setLayoutId() = R.layout.dialog_se_edit

    override fun initFragment() {
        initView()
    }

    private fun initView() {
        searchEngineEditBack.setOnClickListener {
            mInputMethodManager?.let {
                it.hideSoftInputFromWindow(seName.windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
            }
            removeFragmentFromActivity(this)
        }

        searchEngineEditSave.setOnClickListener {
            // Both error and success popups are anchored to the activity's root decor view.
            val rootView = activity?.window!!.decorView.rootView as ViewGroup
            if (seName.text.isEmpty()) {
                LoadingPopupWindow.showToast(context!!, rootView, R.id.save_fail, "请输入名称")
                return@setOnClickListener;
            }

            if (seUrl.text.isEmpty()) {
                LoadingPopupWindow.showToast(context!!, rootView, R.id.save_fail, "请输入链接")
                return@setOnClickListener;
            }

            if (!seUrl.text.contains("%@")) {
                LoadingPopupWindow.showToast(context!!, rootView, R.id.save_fail, "链接必须包含%@")
                return@setOnClickListener;
            }

            // The id is a fresh random UUID, so saving the same name and URL twice adds two
            // separate entries.
            val searchEngine =
                SearchEngine(UUID.randomUUID().toString(),
                    seUrl.text.toString(),
                    seName.text.toString(), "",  false
                )
            SettingsManager.saveSearchEngine(searchEngine)
            LoadingPopupWindow.showToast(context!!, rootView, R.id.save_success, "添加成功")
            removeFragmentFromActivity(this)
        }
        // Focus and the keyboard are requested 150 ms after setup rather than at once. The field
        // is made focusable in touch mode so that requestFocus can take effect before
        // showSoftInput.
        seName?.postDelayed({
            seName.isFocusable = true
            seName.isFocusableInTouchMode = true
            seName.requestFocus()
            if (mInputMethodManager == null)
                mInputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            mInputMethodManager?.showSoftInput(seName, 0)
        }, 150)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
