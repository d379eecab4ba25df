/*
 * Builds the web settings screen from rows that reuse one layout, each with a key label, a value
 * text and a switchBtn. Labels come from an array, and rows are matched to it by index. Switch
 * rows take their state from SettingsManager and write changes back through stateless listener
 * objects. The UA, text size and address bar rows are click targets routed through onClick. Those
 * rows open other activities or a fragment instead of toggling anything.
 */
package com.zendarel.sharkbrowser.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.kyleduo.switchbutton.SwitchButton
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.fragment.WebAddressBarSetting
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import kotlinx.android.synthetic.main.activity_web_setting.*

class WebSettingActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_setting)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        initView()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initView() {
        // Only these three rows are clickable; the switch rows are handled by their own listeners.
        findViewById<View>(R.id.uaSettinggBox).setOnClickListener(this)
        findViewById<View>(R.id.textSizeBox).setOnClickListener(this)
        findViewById<View>(R.id.addressBarSettingBox).setOnClickListener(this)

        // The order here must match the index used for each row below. For example, ss[3] labels
        // autoRefreshEnableBox and ss[6] labels webPageTurnSettingBox. The last entry is a literal
        // rather than a string resource.
        val ss = arrayOf(
            resources.getString(R.string.uaTag),
            resources.getString(R.string.pageRecovery),
            resources.getString(R.string.webFontSize),
            resources.getString(R.string.enableAutoRefresh),
            resources.getString(R.string.enableRefresh),
            resources.getString(R.string.addressBarDisplay),
            "快速翻页"
        )
        // Every row includes the same layout, so key is looked up inside the row view to reach
        // that row's label.
        findViewById<View>(R.id.uaSettinggBox).findViewById<TextView>(R.id.key).text = ss[0]

        findViewById<View>(R.id.pageRecoverBox).findViewById<TextView>(R.id.key).text = ss[1]
        findViewById<View>(R.id.textSizeBox).findViewById<TextView>(R.id.key).text = ss[2]
        findViewById<View>(R.id.autoRefreshEnableBox).findViewById<TextView>(R.id.key).text = ss[3]
        findViewById<View>(R.id.refreshEnableBox).findViewById<TextView>(R.id.key).text = ss[4]
        findViewById<View>(R.id.addressBarSettingBox).findViewById<TextView>(R.id.key).text = ss[5]
        findViewById<View>(R.id.webPageTurnSettingBox).findViewById<TextView>(R.id.key).text = ss[6]
        // Each switch row hides its value text and shows the switch. isChecked is set before the
        // listener is attached, so loading the stored value does not call the listener and write
        // it straight back.
        findViewById<View>(R.id.pageRecoverBox).apply {
            this.findViewById<TextView>(R.id.value).visibility = View.GONE
            this.findViewById<SwitchButton>(R.id.switchBtn).isChecked = SettingsManager.getPageRecover()
            this.findViewById<SwitchButton>(R.id.switchBtn).visibility = View.VISIBLE
            this.findViewById<SwitchButton>(R.id.switchBtn)
                .setOnCheckedChangeListener(PageRecoverListener)
        }

        // This row is hidden, yet its switch is still loaded from and bound to SettingsManager.
        findViewById<View>(R.id.swipBackNextBox).apply {
            this.visibility = View.GONE
            this.findViewById<TextView>(R.id.value).visibility = View.GONE
            this.findViewById<SwitchButton>(R.id.switchBtn).isChecked = SettingsManager.getSwipeBackNext()
            this.findViewById<SwitchButton>(R.id.switchBtn).visibility = View.VISIBLE
            this.findViewById<SwitchButton>(R.id.switchBtn)
                .setOnCheckedChangeListener(SwipeBackNextListener)
        }

        findViewById<View>(R.id.autoRefreshEnableBox).apply {
            this.findViewById<TextView>(R.id.value).visibility = View.GONE
            // This uses the one-argument getBoolean, while the refresh row below passes true as
            // its default.
            this.findViewById<SwitchButton>(R.id.switchBtn).isChecked =
                SettingsManager.getBoolean("key_autorefreshenable")
            this.findViewById<SwitchButton>(R.id.switchBtn).visibility = View.VISIBLE
            this.findViewById<SwitchButton>(R.id.switchBtn)
                .setOnCheckedChangeListener(AutoRefreshListener)
        }

        findViewById<View>(R.id.refreshEnableBox).apply {
            this.findViewById<TextView>(R.id.value).visibility = View.GONE
            this.findViewById<SwitchButton>(R.id.switchBtn).isChecked =
                SettingsManager.getBoolean("key_refreshenable", true)
            this.findViewById<SwitchButton>(R.id.switchBtn).visibility = View.VISIBLE
            this.findViewById<SwitchButton>(R.id.switchBtn)
                .setOnCheckedChangeListener(RefreshEnableListener)
        }

        findViewById<View>(R.id.webPageTurnSettingBox).apply {
            this.findViewById<TextView>(R.id.value).visibility = View.GONE
            // This key has to match the string written in PageTurnListener, or the switch will not
            // reflect saved changes.
            this.findViewById<SwitchButton>(R.id.switchBtn).isChecked =
                SettingsManager.getBoolean("key_web_fast_page_turn")
            this.findViewById<SwitchButton>(R.id.switchBtn).visibility = View.VISIBLE
            this.findViewById<SwitchButton>(R.id.switchBtn)
                .setOnCheckedChangeListener(PageTurnListener)
        }
    }

    // A null view or any other id does nothing.
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.uaSettinggBox -> {
                startActivity(Intent(this, CheckUaActivity::class.java))
            }
            R.id.textSizeBox -> {
                startActivity(Intent(this, FontSizeSetActivity::class.java))
            }
            R.id.addressBarSettingBox -> {
                // The address bar setting opens as a fragment over android.R.id.content, while the
                // other two rows start activities.
                addFragment(android.R.id.content, WebAddressBarSetting())
            }
        }
    }

    // These are private objects and hold no activity reference. The same instance serves every
    // WebSettingActivity.
    private object PageRecoverListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isOpen: Boolean) {
            SettingsManager.setPageRecover(isOpen)
        }
    }

    private object SwipeBackNextListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isOpen: Boolean) {
            SettingsManager.setSwipeBackNext(isOpen)
        }
    }

    private object AutoRefreshListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isOpen: Boolean) {
            // This key must equal the one read in initView, or reopening the screen will show a
            // stale value.
            SettingsManager.put("key_autorefreshenable", isOpen)
        }
    }

    private object RefreshEnableListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isOpen: Boolean) {
            SettingsManager.put("key_refreshenable", isOpen)
        }
    }

    private object PageTurnListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isOpen: Boolean) {
            SettingsManager.put("key_web_fast_page_turn",isOpen)
            // This is the only listener that does more than store the value: it also passes the
            // new state to BrowserHelper.setFastPageTurn.
            BrowserHelper.setFastPageTurn(isOpen)
        }

    }
}
