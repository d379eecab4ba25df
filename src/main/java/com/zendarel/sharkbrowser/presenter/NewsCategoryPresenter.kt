/*
 * Fetches news categories and reports to an optional view. It calls getNewsCategoryStart first,
 * then turns the raw response string into exactly one success or failure callback. Nothing is
 * cached, so each call depends on the network.
 */
package com.zendarel.sharkbrowser.presenter

import com.google.gson.JsonSyntaxException
import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.db.bean.NewsCategoryBean
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.util.GsonHolder

class NewsCategoryPresenter constructor(private val mView: NewsCategoryContract.View? = null) : NewsCategoryContract.Presenter {

    override fun getNewsCategory() {
        mView?.getNewsCategoryStart()
        SharkApiImpl().requestPluginList(object : CommonObserver(CommonObserver.typeString) {
            override fun onSuccess(retString: String) {
                try {
                    var newsCategoryBean = GsonHolder.gson?.fromJson(retString, NewsCategoryBean::class.java) as NewsCategoryBean
                    // Only returnCode 10000 counts as success. For example, a response with
                    // returnCode 20001 reaches the view as getNewsCategoryFail("20001", msg),
                    // using the server's own message.
                    if (newsCategoryBean.returnCode == 10000) {
                        mView?.getNewsCategorySuccess(newsCategoryBean)
                    } else {
                        mView?.getNewsCategoryFail(newsCategoryBean.returnCode.toString(), newsCategoryBean.msg)
                    }
                } catch (e: JsonSyntaxException) {
                    // A body that is not valid JSON becomes "-404" with a fixed message.
                    mView?.getNewsCategoryFail("-404", "json exception")
                }
            }

            // Transport failures pass through with the observer's own status and message
            // unchanged.
            override fun onFailure(status: String, msg: String) {
                mView?.getNewsCategoryFail(status, msg)
            }

        })

    }
}
