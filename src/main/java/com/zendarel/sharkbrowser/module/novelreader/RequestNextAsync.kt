/*
 * Runs on Anko's background thread to fetch the chapter after the last one shown. It takes the
 * last chapter's url from the page view and asks the fragment's chapter provider for a chapter
 * with it. If one comes back and the view still exists, it posts RequestNextAsyncChapterLoad to
 * the UI thread. The loading flag is cleared on both exit paths.
 */
package com.zendarel.sharkbrowser.module.novelreader

import com.zendarel.sharkbrowser.R
import com.calsavik.ext.logVerbose
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class RequestNextAsync(val fragment: NovelReaderFragment) : (AnkoAsyncContext<NovelReaderFragment>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<NovelReaderFragment>) {
        val mPageView = fragment
            .view?.findViewById<NovelPageView>(R.id.mPageView)
        val lastChapter = if (mPageView != null) mPageView.getLastChapter() else null
        var lastChapterKey = lastChapter?.url
        // With no page view or no last chapter there is nothing to continue from, so the fragment
        // just stops loading.
        if (lastChapterKey == null) {
            fragment.setLoading(false)
            return
        }
        val nextChapter = fragment.getChapterProvider()?.getChapter(lastChapterKey)
        // The view is looked up again after the provider call, so a fragment whose view is gone by
        // then gets no update.
        if (fragment.view?.findViewById<NovelPageView>(R.id.mPageView) != null && nextChapter != null) {
            ctx.logVerbose("requestNext url:" + nextChapter.url)
            //子线程中对ui操作
            ctx.uiThread(RequestNextAsyncChapterLoad(this, nextChapter))
        }
        fragment.setLoading(false)
        return
    }


}
