/*
 * Builds the general settings screen. onCreate sets the layout and the untitled toolbar, then
 * initView labels five switch rows, shows their stored values and attaches their listeners. After
 * that, initScreenRows labels eight navigation rows, and each row opens an activity or overlays a
 * fragment. Every row uses the same included layout with key, value and switchBtn views, and
 * switch rows hide value and show switchBtn. The values live in SettingsManager and BrowserHelper,
 * so this screen only reads them and hands changes to the listeners.
 */
package com.zendarel.sharkbrowser.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.kyleduo.switchbutton.SwitchButton
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.event.HomeBookmarkAddEvent
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.fragment.AdManagerFragment
import com.zendarel.sharkbrowser.fragment.TagSettingFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.calsavik.base.GAManager
import com.calsavik.base.util.RxBus

class PreviousSettingActivity : BaseActivity() {
    /**
     * All five labels are set first, and then each box is looked up again and configured.
     */
    private fun initView() {
        var box: View = findViewById(R.id.bookmarkAndHistoryRelevanceBox)
        var keyText: TextView = box.findViewById(R.id.key)
        keyText.setText("搜索关联书签和历史记录")
        box = findViewById(R.id.mostVisitedSwitchBox)
        keyText = box.findViewById(R.id.key)
        keyText.setText("首页最常访问功能")
        box = findViewById(R.id.autoPasswordSave)
        keyText = box.findViewById(R.id.key)
        keyText.setText("密码保存")
        box = findViewById(R.id.searchMostVisited)
        keyText = box.findViewById(R.id.key)
        keyText.setText("搜索最常访问")
        box = findViewById(R.id.interceptTreadCookies)
        keyText = box.findViewById(R.id.key)
        keyText.setText("拦截第三方Cookies")
        //关联搜索书签和历史记录
        box = findViewById(R.id.bookmarkAndHistoryRelevanceBox)
        var valueTv: TextView = box.findViewById(R.id.value)
        valueTv.visibility = View.GONE
        var switchBtn: SwitchButton = box.findViewById(R.id.switchBtn)
        switchBtn.visibility = View.VISIBLE
        // The stored value is applied before the listener is attached, so this initial setting
        // does not fire the listener or write anything back.
        switchBtn.isChecked = SettingsManager.isBookmarkRelevanceEnabled()
        switchBtn.setOnCheckedChangeListener(BookmarkRelevanceListener.instance)
        //首页最常访问
        box = findViewById(R.id.mostVisitedSwitchBox)
        valueTv = box.findViewById(R.id.value)
        valueTv.visibility = View.GONE
        switchBtn = box.findViewById(R.id.switchBtn)
        val enable = SettingsManager.isShowMostVisited()
        switchBtn.isChecked = enable
        switchBtn.visibility = View.VISIBLE
        // Each toggle saves the setting and then posts a HomeBookmarkAddEvent on RxBus with action
        // "add" or "del" for the most-visited entry. It then logs an analytics event labelled 开 or
        // 关.
        switchBtn.setOnCheckedChangeListener { buttonView, isChecked ->
            SettingsManager.setShowMostVisited(isChecked)
            val homeBookmarkBean = HomeBookmarkBean()
            // The same fixed id, url and name are sent for both add and del, so both events
            // describe the same entry.
            homeBookmarkBean.id = 6666666665L
            homeBookmarkBean.serverUrl = "http://frequent.example"
            homeBookmarkBean.serverName = "最常访问"
            homeBookmarkBean.action = if (isChecked) "add" else "del"
            RxBus.post(HomeBookmarkAddEvent(homeBookmarkBean))
            if (isChecked) {
                GAManager.Builder()
                    .setCategory(getString(R.string.ga_view_click_main))
                    .setAction(getString(R.string.ga_view_click_main_url_real))
                    .setLabel("开")
                    .submit()
            } else {
                GAManager.Builder()
                    .setCategory(getString(R.string.ga_view_click_main))
                    .setAction(getString(R.string.ga_view_click_main_url_real))
                    .setLabel("关")
                    .submit()
            }
        }
        //密码保存
        box = findViewById(R.id.autoPasswordSave)
        valueTv = box.findViewById(R.id.value)
        valueTv.visibility = View.GONE
        switchBtn = box.findViewById(R.id.switchBtn)
        switchBtn.visibility = View.VISIBLE
        // Defaults to on when the key has never been written.
        switchBtn.isChecked = SettingsManager.getBoolean("key_autopasswordsave", true)
        switchBtn.setOnCheckedChangeListener(AutoPasswordSaveListener.instance)
        //搜索最常访问
        box = findViewById(R.id.searchMostVisited)
        valueTv = box.findViewById(R.id.value)
        valueTv.visibility = View.GONE
        switchBtn = box.findViewById(R.id.switchBtn)
        switchBtn.visibility = View.VISIBLE
        // Also defaults to on when unset, which matches nothing written yet by
        // SearchMostVisitedListener.
        switchBtn.isChecked = SettingsManager.getBoolean("key_search_most_visited", true)
        switchBtn.setOnCheckedChangeListener(SearchMostVisitedListener.instance)
        //拦截第三方cookies
        box = findViewById(R.id.interceptTreadCookies)
        valueTv = box.findViewById(R.id.value)
        valueTv.visibility = View.GONE
        switchBtn = box.findViewById(R.id.switchBtn)
        switchBtn.visibility = View.VISIBLE
        // The initial state is read from BrowserHelper, not SettingsManager, although the listener
        // writes to both.
        switchBtn.isChecked = BrowserHelper.isInterceptTreadCookies()
        switchBtn.setOnCheckedChangeListener(InterceptTreadCookiesListener.instance)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_previous_setting)
        // The title is cleared before the toolbar becomes the action bar, so no title is shown.
        findViewById<Toolbar>(R.id.toolbar).title = ""
        setSupportActionBar(findViewById(R.id.toolbar))
        initView()
        initScreenRows()
    }

    /** The rows above the switches open the other settings screens, each from its label. */
    private fun initScreenRows() {
        // Maps each row's view id to its label and click action. Two rows add a fragment over
        // android.R.id.content instead of starting an activity.
        val rows = mapOf<Int, Pair<String, () -> Unit>>(
            R.id.webSettingBox to ("网页设置" to { startActivity(Intent(this, WebSettingActivity::class.java)) }),
            R.id.playerSettingBox to ("播放器设置" to { startActivity(Intent(this, PlayerSetActivity::class.java)) }),
            R.id.seCheckBox to ("默认搜索引擎" to { startActivity(Intent(this, SeCheckActivity::class.java)) }),
            R.id.elasticSearchBox to ("搜索引擎管理" to { startActivity(Intent(this, ElasticSearchActivity::class.java)) }),
            R.id.tagSettingBox to ("标签设置" to { addFragment(android.R.id.content, TagSettingFragment()) }),
            R.id.adNetworkBox to ("广告网络" to { startActivity(Intent(this, ADNetworkChoseActivity::class.java)) }),
            R.id.adManagerBox to (getString(R.string.webAdTag) to { addFragment(android.R.id.content, AdManagerFragment()) }),
            R.id.aboutUsBox to ("关于我们" to { startActivity(Intent(this, AboutUsActivity::class.java)) })
        )
        for ((id, row) in rows) {
            val box: View = findViewById(id)
            box.findViewById<TextView>(R.id.key).text = row.first
            // Each click runs the action captured for that row in this iteration.
            box.setOnClickListener { row.second() }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Throws if item is null. The home button finishes the screen, and the item is still
        // passed to super.
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
