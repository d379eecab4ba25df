/*
 * Pairs a view that shows loading and errors with a presenter that fetches, applies, removes,
 * resets and clears rules.
 */
package com.zalsara.presenter

class AdblockPlusContract {

    interface View {
        fun showLoading()
        fun hideLoading()
        fun showError(errorCode: String, errorMessage: String)
    }

    interface Presenter {
        fun fetchRules(callback: (String?) -> Unit)
        fun applyRule(rule: String)
        fun removeRule(ruleName: String)
        fun resetRules()
        fun clearRules()
    }

}
