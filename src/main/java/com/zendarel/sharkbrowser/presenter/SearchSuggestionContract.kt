/*
 * Declares view callbacks and a presenter call for fetching search suggestions from a query
 * string.
 */
package com.zendarel.sharkbrowser.presenter

class SearchSuggestionContract {
    interface View {

        fun showSuggestions(results: List<String>)

        fun showError(errorCode: String, msg: String)

        fun hideLoading()

    }

    interface Presenter {

        fun getSuggestions(query:String)

    }
}
