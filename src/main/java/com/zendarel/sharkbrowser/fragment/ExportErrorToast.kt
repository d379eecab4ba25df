/*
 * A UI-thread callback that toasts an export failure through the stored fragment's context, doing
 * nothing if that context is null.
 */
package com.zendarel.sharkbrowser.fragment

import com.zendarel.sharkbrowser.ext.showToast

internal class ExportErrorToast(private val fragment: BookmarkFragment) : (BookmarkFragment) -> Unit {
    override fun invoke(it: BookmarkFragment) {
        fragment.context?.showToast("导出书签失败")
    }
}
