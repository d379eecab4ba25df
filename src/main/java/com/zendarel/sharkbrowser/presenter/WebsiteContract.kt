/*
 * Declares website view callbacks for start, parsed success and status-message failure, and one
 * parameterless presenter fetch.
 */
package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.data.WebsiteData

class WebsiteContract{
    interface View{
        fun getWebsiteSuccess(data: WebsiteData)
        fun getWebsiteFail(status:String,msg:String)
        fun getWebsiteStart()
    }
    interface Presenter{
        fun getWebsite()
    }
}
