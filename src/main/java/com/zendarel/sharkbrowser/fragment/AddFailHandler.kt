/*
 * Coroutine exception handler that reports any exception reaching it as a failure toast over the
 * rule fragment's activity window.
 */
package com.zendarel.sharkbrowser.fragment

import android.view.ViewGroup
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.widget.browser.LoadingPopupWindow
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class AddFailHandler(key: CoroutineExceptionHandler.Key, private val fragment: UserDefinedAdRuleNew): AbstractCoroutineContextElement(key),
	CoroutineExceptionHandler {
	override fun handleException(context: CoroutineContext, exception: Throwable) {
		// Needs the fragment still attached, since context!! and the decor view cast fail
		// otherwise.
		LoadingPopupWindow.showToast(fragment.context!!, fragment.activity?.window?.decorView as ViewGroup, R.id.save_fail,"添加失败")
	}
}
