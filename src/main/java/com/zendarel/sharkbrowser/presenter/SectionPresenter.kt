/*
 * Loads the section list for the view, first from the copy cached in SettingsManager and then from
 * the network through SharkApiImpl.requestAdFeedback. Gson parses the response into a list of
 * SectionData using SectionTypeToken. Only the first entry's wl list reaches the view, and the raw
 * response string is then cached for the next call.
 */
package com.zendarel.sharkbrowser.presenter

import com.google.gson.JsonSyntaxException
import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.data.SectionData
import com.zendarel.sharkbrowser.db.bean.SectionBean
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.util.GsonHolder

class SectionPresenter(private val view: SectionContract.View? = null) : SectionContract.Presenter {

    override fun getSection() {
        // Cached sections are shown before the network call. The view can therefore receive
        // onSectionSuccess twice: once from settings and once from the response.
        val sections: List<SectionBean>? = SettingsManager.getSectionList()
        // setSectionRequesting is called before any cached list is delivered.
        view?.setSectionRequesting()
        if (sections != null) {
            view?.onSectionSuccess(sections)
        }
        SharkApiImpl().requestAdFeedback(object : CommonObserver(CommonObserver.typeString) {
            override fun onSuccess(retString:String) {
                try {
                    val type = SectionTypeToken().type
                    val dataList = GsonHolder.gson?.fromJson<List<SectionData>>(retString, type)
                    val firstSection = dataList?.firstOrNull()
                    // A null gson instance, a null parse result and an empty array all end here
                    // with "-404".
                    if (firstSection == null) {
                        view?.getSectionFail("-404", "json exception")
                        return
                    }
                    //TODO 当前只取了section的第一项
                    view?.onSectionSuccess(firstSection.wl)
                    //TODO 存了整个section的列表
                    SettingsManager.saveSectionJson(retString)
                } catch (e: JsonSyntaxException) {
                    // Malformed JSON reports the same "-404" status as an empty result, and the
                    // cache is left unchanged.
                    view?.getSectionFail("-404", "json exception")
                }
            }

            override fun onFailure(status: String, msg: String) {
                view?.getSectionFail(status, msg)
            }
        })
    }

}
