/*
 * UI-thread step posted by RequestNextAsync. It hands the fetched chapter to the page view and
 * then refreshes the fragment's page; the fragment's view must still exist, because it is
 * dereferenced with !!.
 */
package com.zendarel.sharkbrowser.module.novelreader

import com.zendarel.sharkbrowser.R
import net.telsario.novelreader.factory.ChapterData

class RequestNextAsyncChapterLoad(val async: RequestNextAsync, val chapterData: ChapterData) : (NovelReaderFragment) -> Unit {

    override fun invoke(it: NovelReaderFragment) {
        async.fragment.view!!.findViewById<NovelPageView>(R.id.mPageView)
            .setChapter(chapterData) //进行上下章交替

        async.fragment.refreshPage()
    }

}
