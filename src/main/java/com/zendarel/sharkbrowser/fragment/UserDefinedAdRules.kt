/*
 * Lists the user's own ad-block rules and lets them be added, edited or deleted through child
 * fragments. The list is read off the main thread from the rule file, with duplicate lines
 * dropped. Deleting a rule rewrites the rule file, and also adblocker/patterns.ini when it exists,
 * dropping every line equal to the rule. An edit or delete sets isNeedUpdateAdLibray, which
 * onBackWhenChange reads to show a restart notice before the fragment closes.
 */
package com.zendarel.sharkbrowser.fragment

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp
import com.zendarel.sharkbrowser.widget.CommonNoticeDialog
import com.zendarel.sharkbrowser.widget.browser.LoadingPopupWindow
import com.calsavik.calendartime.widget.SlidingItemMenuLayout
import com.calsavik.ext.logTagged
import kotlinx.android.synthetic.main.fragment_user_defined_ad_rules.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import java.nio.charset.Charset

class UserDefinedAdRules : BaseFragment() {

    private var adRuleAdapter: UserDefinedAdRuleAdapter? = null
    private var loadingPopupWindow: LoadingPopupWindow? = null
    /**
     * True once the notice's show callback has run, until the dialog is dismissed; while true,
     * onBackWhenChange reports the back press as handled and does nothing else.
     */
    private var isInSaveState = false
    /**
     * Set by an edit or a delete, but not by adding a new rule; only dismissing the notice clears
     * it.
     */
    private var isNeedUpdateAdLibray = false

    override fun setLayoutId() = R.layout.fragment_user_defined_ad_rules

    private fun initAddedAdBlockRules() {

        // The file is read and deduplicated on a worker thread, and the result reaches the views
        // only inside uiThread.
        doAsync {
            val list = mutableListOf<String>()
            val userDefinedRuleFile = File(PluginHelp.userDefinedRuleFile())
            userDefinedRuleFile.readLines(Charset.forName("utf-8")).forEach { line ->
                if (!list.contains(line)) { //去重
                    list.add(line)
                }
            }
            uiThread {
                // An empty file only hides the subtitle and leaves the adapter's rows as they are.
                if (list.isEmpty()) {
                    user_defined_ad_rules_sub_title.visibility = View.GONE
                } else {
                    // With no adapter the callback ends here and the subtitle is left unchanged.
                    adRuleAdapter?.refreshAll(list) ?: return@uiThread
                    user_defined_ad_rules_sub_title.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun initFragment() {

        user_defined_ad_rules_back.setOnClickListener {
            // When onBackWhenChange returns true the fragment stays open, because the dialog's
            // callback removes it.
            if (onBackWhenChange()) return@setOnClickListener
            removeFragmentFromActivity(this@UserDefinedAdRules)
        }
        //帮助
        user_defined_ad_rules_help.setOnClickListener {
            addFragment(activity ?: return@setOnClickListener, android.R.id.content, UserDefinedAdRulesHelp())
        }
        //新建
        user_defined_ad_rules_new.setOnClickListener {
            // The callback reloads the list from the file so the new rule appears.
            addFragment(activity ?: return@setOnClickListener, android.R.id.content, UserDefinedAdRuleNew {
                    initAddedAdBlockRules()
            })
        }
        //自定义规则列表
        adRuleAdapter = UserDefinedAdRuleAdapter(context!!)
        user_defined_ad_rules.adapter = adRuleAdapter
        initAddedAdBlockRules()
    }

    inner class UserDefinedAdRuleAdapter(context: Context) : CommonRecyclerAdapter<String>(context, mutableListOf()) {

        /**
         * Called from a worker thread under a lock on the class object, so two deletes do not
         * rewrite the files at the same time. Every line equal to rule is dropped, duplicates
         * included, and the remaining lines are written back with newline endings.
         */
        private fun deleteUserAddedAdBlockRule(rule: String) {

            val userDefinedRuleFile = File(PluginHelp.userDefinedRuleFile())
            val sb = StringBuffer()
            userDefinedRuleFile.readLines(Charset.forName("utf-8")).forEach { line ->
                if (line != rule) {
                    sb.append("$line\n")
                }
            }
            userDefinedRuleFile.writeText(sb.toString(), Charset.forName("utf-8"))
            isNeedUpdateAdLibray = true

            // patterns.ini is filtered into temp.ini, which is then renamed over it; if
            // patterns.ini does not exist, only the rule file changes.
            val adIni = File("${SharkApp.instance.filesDir.absolutePath}${File.separator}adblocker/patterns.ini")
            if (!adIni.exists()) return
            val temp = File("${SharkApp.instance.filesDir.absolutePath}${File.separator}adblocker/temp.ini")
            if (temp.exists()) {
                temp.delete()
            }
            temp.createNewFile()
            adIni.readLines(Charset.forName("utf-8")).forEach { line ->
                logTagged("deleteUserAddedAdBlockRule", ":$line")
                if (line != rule) {
                    temp.appendText("$line\n")
                }
            }
            adIni.delete()
            temp.renameTo(adIni)
        }

        override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder = Holder(
            mInflater!!.inflate(
                R.layout.item_blocked_ad_site_with_slide,
                parent,
                false
            )
        )

        override fun onBind(holder: RecyclerView.ViewHolder?, position: Int, data: String) {

            holder?.itemView?.findViewById<TextView>(R.id.adUrlText)?.text = data
            holder?.itemView?.findViewById<SlidingItemMenuLayout>(R.id.adUrlBox)?.setOnClickListener(object :SlidingItemMenuLayout.OnClickListener(){
                override fun onClick() {
                    // Opens the editor filled with this rule; its callback reloads the list and
                    // marks that a restart is needed.
                    addFragment(activity?:return, android.R.id.content, UserDefinedAdRuleNew(data) {
                        initAddedAdBlockRules()
                        isNeedUpdateAdLibray=true
                    })
                }

            })
            holder?.itemView?.findViewById<TextView>(R.id.delete_user_added_rule)?.setOnClickListener {
                // The row leaves the list at once and the files are rewritten afterwards in the
                // background; position is the index captured when this row was bound.
                removeItemByIndex(position)
                if (datas.isEmpty()) {
                    user_defined_ad_rules_sub_title.visibility = View.GONE
                }
                doAsync { synchronized(UserDefinedAdRules::class.java) { deleteUserAddedAdBlockRule(data) } }
            }
        }

    }

    //返回键拦截
    fun onBackWhenChange(): Boolean {
        // Returns true when the caller must not close the fragment: closing is already under way,
        // or the restart notice has just been shown. Returns false when nothing needs a restart.
        if (isInSaveState) {
            return true
        }
        if (!isNeedUpdateAdLibray) {
            return false
        }
        CommonNoticeDialog(context!!).setTitle(name = "自定义规则保存").setMessage("自定义广告规则发生变化，需要重启程序后生效")
            .setConfirmBtnText("知道了")
            .setCancelAble(true)
            .show {
                // The flag stops a second back press from acting while the fragment is being
                // removed.
                isInSaveState = true
                removeFragmentFromActivity(this@UserDefinedAdRules)
            }.onDismiss {
                // Dismissing clears both flags, so the notice appears again only after a new
                // change.
                isInSaveState = false
                isNeedUpdateAdLibray = false
            }
        return true
    }

}
