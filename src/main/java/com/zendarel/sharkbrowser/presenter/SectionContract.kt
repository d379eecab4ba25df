/*
 * Pairs the section presenter's single request method with view callbacks for progress, delivered
 * sections and failure.
 */
package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.db.bean.SectionBean

class SectionContract {

    interface Presenter {
        fun getSection()
    }

    interface View {
        fun onSectionSuccess(sections: List<SectionBean>)

        fun getSectionFail(status: String, msg: String)

        fun setSectionRequesting()
    }
}
