package com.zendarel.sharkbrowser.module.home

import android.view.View
import com.zendarel.sharkbrowser.dialog.SpeechSearch

/**
 * The home page's microphone button: runs voice search and opens the search screen with the words
 * it heard.
 */
class HomeSpeechSearchListener(private val homePage: BrowserHomePage) : View.OnClickListener {
    override fun onClick(v: View) {
        SpeechSearch.startSpeechSearch(homePage.context) { keyword ->
            homePage.mBrowserController?.toSearchActivity(keyword)
        }
    }
}
