/*
 * Routes incoming VIEW intents by URI scheme: http and https URIs load directly in the browser,
 * while file and content URIs go to a file handler. That handler picks an action from the URI
 * suffix, offering bookmark import for HTM-type files or a JS-import dialog for JS-type files.
 */
package com.zendarel.sharkbrowser.manager

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.emus.FileForma
import com.zendarel.sharkbrowser.dialog.ImportJsExtendDialog
import com.zendarel.sharkbrowser.ext.getStrSuffix
import com.zendarel.sharkbrowser.module.bookmark.ImportExtendFile
import com.zendarel.sharkbrowser.module.browser.SharkBrowser

object BrowserActionDispatcher {

    const val SCHEME_URL = "http"
    const val SCHEME_URL2 = "https"
    const val SCHEME_FILE = "file"
    const val SCHEME_CONTENT = "content"

    fun onReceiveBrowserAction(
        intent: Intent?,
        sharkbrowser: SharkBrowser?
    ) {
        // Only VIEW intents with a non-null browser are handled; anything else is ignored
        // silently.
        if (intent?.action == Intent.ACTION_VIEW && sharkbrowser != null) {
            intent?.data?.let { uri ->
                when(uri.scheme){
                    // URIs without a scheme are dropped with no action.
                    null ->{

                    }
                    SCHEME_URL -> {
                        sharkbrowser.loadUrl(uri.toString())
                    }
                    // File and content URIs are never loaded as pages; they are inspected for
                    // import instead.
                    SCHEME_FILE ,SCHEME_CONTENT -> {
                        fileActionDispatcher(sharkbrowser.getContext(), uri)
                    }
                    SCHEME_URL2 -> {
                        sharkbrowser.loadUrl(uri.toString())
                    }
                }
            }
        }
    }


    /**
     * 文件处理器
     */
    private fun fileActionDispatcher(context: Context, uri: Uri) {
        val suffix = uri.getStrSuffix()
        // A suffix in neither the HTM nor the JS set falls through with no action.
        when(suffix){
            in FileForma.HTM.suffix->{
                // The bookmark panel opens only if the asynchronous check reports a bookmark file.
                FileManager.isBookmarkFile(context, uri){ isBookmark->
                    if (isBookmark) {//是书签文件
                        ImportExtendFile.showImportBookmarkPanel(context, uri)
                    }
                }
            }
            in FileForma.JS.suffix ->{
                // Nothing is shown if there is no current activity or the URI lacks a last path
                // segment.
                SharkApp.currentActivity()?.let { it ->
                    uri.lastPathSegment?.let { lastPathSegment ->
                        ImportJsExtendDialog(it, lastPathSegment){
                            // The activity is looked up again when the callback runs, so the
                            // import uses whichever activity is current then.
                            SharkApp.currentActivity()?.let{ activity: BaseActivity ->
                                ImportExtendFile.importJsExtend(uri, activity)
                            }
                        }.show()
                    }
                }

            }
        }
    }


}
