/*
 * A UI-thread callback for the export task that closes the loading popup; it ignores its fragment
 * argument.
 */
package com.zendarel.sharkbrowser.fragment

import com.zendarel.sharkbrowser.widget.browser.LoadingPopupWindow

internal class DismissLoadingPopup(private val loadingPopupWindow: LoadingPopupWindow) : (BookmarkFragment) -> Unit {
    override fun invoke(it: BookmarkFragment) {
        loadingPopupWindow.dismissSavePopupWindow()
    }
}
