/*
 * Coroutine exception handler for bookmark imports from a content URI: any uncaught failure calls
 * onImportFinish(false) on the given loading dialog, whose result text then reads as failed.
 */
package com.zendarel.sharkbrowser.module.bookmark

import com.zendarel.sharkbrowser.module.bookmark.ImportExtendFile.ImportBookmarkLoading
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class UriImportErrorHandler(
    key: CoroutineContext.Key<*>,
    private val loading: ImportBookmarkLoading
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        loading.onImportFinish(false)
    }
}
