/*
 * Declares bookshelf view callbacks (keyed novel list, coded error, hide loading) and a
 * parameterless presenter load request.
 */
package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.db.bean.NovelBean

class BookShelfContract{
    interface View{
        fun showNovels(key:String,novels:List<NovelBean>)
        fun showError2(code:String,message:String)
        fun hideLoading()
    }

    interface Presenter{
        fun loadNovels()
    }
}
