package com.zalsara.presenter

import com.calsavik.data.CodeMsgRet
import com.zendarel.sharkbrowser.api.AppApi
import com.zendarel.sharkbrowser.manager.SettingsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ad-block lists: the extra library the server names for the blocker, and the filter-list
 * subscription.
 */
class AdblockPlusPresenter(private val mView: AdblockPlusContract.View? = null) {

    /**
     * Hands [callback] the link of the server's ad-block library, or "" when the server names
     * none or cannot be reached, so the blocker still starts with its own lists.
     */
    fun requestAdLibrary(callback: (String) -> Unit) {
        mView?.showLoading()
        GlobalScope.launch(Dispatchers.IO) {
            val ret = try {
                AppApi.getCjxAdBlockLiabaryFileLink2()
            } catch (e: Exception) {
                CodeMsgRet(-404, e.message.toString())
            }
            callback(if (ret.code == 10000) ret.data else "")
            withContext(Dispatchers.Main) {
                mView?.hideLoading()
                if (ret.code != 10000) mView?.showError(ret.code.toString(), ret.msg)
            }
        }
    }

    /** Subscribes to the filter list at [url]; without one, renews the current subscription. */
    fun subscribe(url: String = SettingsManager.getString(KEY_SUBSCRIPTION)) {
        SettingsManager.put(KEY_SUBSCRIPTION, url)
        SettingsManager.put("key_adblock_subscribed", true)
    }

    private companion object {
        const val KEY_SUBSCRIPTION = "key_adblock_subscription"
    }
}
