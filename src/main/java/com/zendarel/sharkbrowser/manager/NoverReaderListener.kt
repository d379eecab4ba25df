package com.zendarel.sharkbrowser.manager

import com.calsavik.library.novelreader.model.bean.CollBookBean

/** What the local-novel reader plugin reports back to the browser. */
interface NoverReaderListener {
    fun onNightModeClick(openNight: Boolean)

    /** isBack: left by the back key; jsonArr then describes the book being read. */
    fun onQuit(isBack: Boolean, jsonArr: String?)

    fun onBookShelfClick(collBook: CollBookBean, open: Boolean)

    fun onWindowClick(open: Boolean, firstChar: String, path: String)

    fun SynchronousBrightness(brightness: Float)

    fun saveLastBookPath(lastBookPath: String?)
}
