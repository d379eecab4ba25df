/*
 * Declares the video-list view callbacks (start, parsed success, status-and-message failure) and a
 * paged presenter request.
 */
package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.data.BaisiVideoData

class BaisiVideoContract{
    interface View{
        fun getVideoStart()
        fun getVideoSuccess(data: BaisiVideoData)
        fun getVideoFail(status:String,msg:String)
    }

    interface Presenter{
        fun getVideos(rowNum:Long,pageIndex: Int,pageSize: Int)
    }
}
