/*
 * Coroutine exception handler for JS extension installs: it logs the exception message under the
 * tag "importJsExtend" and switches the given LoadingPopupWindow to its save_fail view.
 */
package com.zendarel.sharkbrowser.module.bookmark

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.widget.browser.LoadingPopupWindow
import com.calsavik.ext.logTagged
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class JsExtendErrorHandler(
    key: CoroutineContext.Key<*>,
    private val window: LoadingPopupWindow
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        logTagged("importJsExtend", "error:" + exception.message)
        window.showSavePopupWindow(R.id.save_fail)
    }
}
