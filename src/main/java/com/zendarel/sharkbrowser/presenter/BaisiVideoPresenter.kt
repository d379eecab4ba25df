/*
 * Requests one page of videos and reports the outcome to an optional view. Start is signalled
 * first, then the raw response is parsed with Gson into BaisiVideoData for success. Server
 * failures and malformed JSON both end as a status and message.
 */
package com.zendarel.sharkbrowser.presenter

import com.google.gson.JsonSyntaxException
import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.data.BaisiVideoData
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.util.GsonHolder

/**
 * With no view passed, the request still runs but every callback is dropped.
 */
class BaisiVideoPresenter(private val mView: BaisiVideoContract.View? = null) :BaisiVideoContract.Presenter{
    override fun getVideos(rowNum: Long, pageIndex: Int, pageSize: Int) {
        mView?.getVideoStart()
        val api = SharkApiImpl()
        api.requestVideoList(rowNum,pageIndex,pageSize,object : CommonObserver() {
            override fun onSuccess(retString: String) {
                try {
                    // Parse failures reach the view through the same getVideoFail path as server
                    // errors.
                    val data = GsonHolder.gson?.fromJson(retString, BaisiVideoData::class.java) as BaisiVideoData
                    mView?.getVideoSuccess(data)
                }catch (e: JsonSyntaxException){
                    // Parse errors carry the fixed status "-404" instead of a server status.
                    mView?.getVideoFail("-404", "json exception")
                }
            }

            override fun onFailure(status: String, msg: String) {
                mView?.getVideoFail(status, msg)
            }
        })
    }
}
