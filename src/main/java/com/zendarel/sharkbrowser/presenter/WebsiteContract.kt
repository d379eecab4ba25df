package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.data.WebsiteData

/**
 * Couples the website list screen with the presenter that fills it.
 */
class WebsiteContract{
    interface View{
        fun showWebsites(data: WebsiteData)
        fun showError(status:String,msg:String)
        fun showLoading()
    }
    interface Presenter{
        fun getWebsite()
    }
}
