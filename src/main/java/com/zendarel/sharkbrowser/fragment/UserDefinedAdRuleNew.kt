/*
 * Screen for adding a user ad-blocking rule or, given an existing one, replacing it. The save
 * button launches a main-thread coroutine that rewrites the user rule file and the blocker's
 * patterns file on the IO dispatcher, reloads the blocker, toasts success, then closes after a
 * second. Failures reach AddFailHandler; onDestroyView cancels a pending save.
 */
package com.zendarel.sharkbrowser.fragment

import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.AdBlockManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp
import com.zendarel.sharkbrowser.widget.browser.LoadingPopupWindow
import java.io.File
import java.nio.charset.Charset
import kotlinx.android.synthetic.main.fragment_user_defined_ad_rules_new.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A non-empty exitRule puts the screen in edit mode; callBack fires after a save that changed the
 * rule.
 */
class UserDefinedAdRuleNew(private val exitRule: String = "", private val callBack: () -> Unit) : BaseFragment(), CoroutineScope by MainScope() {
	override fun setLayoutId(): Int {
		return R.layout.fragment_user_defined_ad_rules_new
	}

	private var mLoadingPopupWindow: LoadingPopupWindow? = null

	override fun initFragment() {
		user_defined_ad_rules_help.setOnClickListener {
			activity?.let {
				it.addFragment(
					android.R.id.content,
					UserDefinedAdRulesHelp())
			}
		}
		user_defined_ad_rules_edit_new_back.setOnClickListener {
			if(mInputManager?.isActive ==true){
				mInputManager?.hideSoftInputFromWindow(user_defined_ad_rules_edit.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
			}
			removeFragmentFromActivity(this)
		}
		// Edit mode: the button is relabelled and the field preloaded with the rule being
		// replaced.
		if(exitRule.isNotEmpty()){
			user_defined_ad_rules_new.text = "修改"
			user_defined_ad_rules_edit.setText(exitRule)
		}
		user_defined_ad_rules_new.setOnClickListener {
			val inputEditText = user_defined_ad_rules_edit
			val inputStr = inputEditText.text.toString()
			// Blank input is refused with a toast and no coroutine starts.
			if(inputStr.isEmpty()){
				LoadingPopupWindow.showToast(context!!, activity?.window?.decorView as ViewGroup, R.id.save_fail, "规则不能为空")
				return@setOnClickListener
			}
			// Any exception in the block, including file errors from the IO section, goes to
			// AddFailHandler and skips the success steps below.
			launch(AddFailHandler(CoroutineExceptionHandler, this)+ GlobalScope.coroutineContext){
				mLoadingPopupWindow = LoadingPopupWindow.showToastWithAnim(context!!, activity?.window?.decorView as ViewGroup, "添加中...", 600L)
				withContext(Dispatchers.IO){
					addNewRuleToLocalFile2(inputStr)
					// The blocker rereads its rules, so the new one blocks at once.
					AdBlockManager.update(SharkApp.instance, SettingsManager.getString("key_user_select_ad_librays").split("|"))
				}
				mLoadingPopupWindow?.dismissSavePopupWindow()
			    LoadingPopupWindow.showToast(context!!, activity?.window?.decorView as ViewGroup, R.id.save_success, "添加成功")
				// Saving unchanged text, such as editing a to a, still writes but does not notify
				// the caller.
				if(exitRule != inputStr){
					callBack()
				}
				if(mInputManager?.isActive ==true){
					mInputManager?.hideSoftInputFromWindow(user_defined_ad_rules_edit.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
				}
				// Leaves the success toast visible before removal; if the view is destroyed first,
				// cancellation ends the wait and removal is skipped.
				delay(1000L)
				removeFragmentFromActivity(this@UserDefinedAdRuleNew)
			}

		}

	}
	/**
	 * Focuses the rule field and raises the keyboard each time the screen resumes.
	 */
	override fun onResume() {
		super.onResume()
		user_defined_ad_rules_edit.requestFocus()
		mInputManager?.showSoftInput(user_defined_ad_rules_edit, 0)
	}

	private fun addNewRuleToLocalFile(newRule: String){
		val file = File(PluginHelp.userDefinedRuleFile())
		val stringBuffer = StringBuffer()
		file.readLines(Charset.forName("utf-8")).forEach {
			if(exitRule.isEmpty()) {
				stringBuffer.append("$it\n")
			}else{
				if(it == exitRule){
					stringBuffer.append("$newRule\n")
				}else{
					stringBuffer.append("$it\n")
				}
			}
		}
		if(exitRule.isEmpty()){
			stringBuffer.append("$newRule\n")
		}

		file.writeText(stringBuffer.toString(),Charset.forName("utf-8"))

	}


	/**
	 * Rewrites the user rule file: add mode keeps every line and appends newRule; edit mode turns
	 * each line equal to exitRule into newRule, so x,a,y with exitRule a and newRule b becomes
	 * x,b,y.
	 */
	private fun addNewRuleToLocalFile2(newRule: String){
		val file = File(PluginHelp.userDefinedRuleFile())
		val stringBuffer = StringBuffer()
		file.readLines(Charset.forName("utf-8")).forEach {
			if(exitRule.isEmpty()) {
				stringBuffer.append("$it\n")
			}else{
				if(it == exitRule){
					stringBuffer.append("$newRule\n")
				}else{
					stringBuffer.append("$it\n")
				}
			}
		}
		if(exitRule.isEmpty()){
			stringBuffer.append("$newRule\n")
		}


		file.writeText(stringBuffer.toString(),Charset.forName("utf-8"))

		// Keep the ad blocker's patterns file in step with the user rules
		val path = SharkApp.instance.filesDir.absolutePath + File.separator + "adblocker/patterns.ini"
		val patternsFile = File(path)
		// Without a patterns file only the user rule file changes.
		if(!patternsFile.exists()){
			return
		}
		if(exitRule.isEmpty()) {
			patternsFile.appendText("$newRule\n")
		}else{
			// Rewrite through a temp file, replacing the edited rule
			val tempPath = SharkApp.instance.filesDir.absolutePath + File.separator + "adblocker/temp.ini"
			val tempFile = File(tempPath)
			with(tempFile) {
				if(exists()) {
					delete()
				}
				createNewFile()
				patternsFile.readLines(Charset.forName("utf-8")).forEach {
					if (it == exitRule) {
						appendText("$newRule\n")
					} else {
						appendText("$it\n")
					}
				}
			}

			with(patternsFile) {
				delete()
				tempFile.renameTo(patternsFile)
			}

		}



	}

	override fun onDestroyView() {
		// Cancels a save still in flight so its later toast and removal steps do not run against a
		// destroyed view.
		coroutineContext.cancelChildren()
		super.onDestroyView()
	}

}
