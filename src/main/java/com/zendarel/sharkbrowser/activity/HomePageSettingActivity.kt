/*
 * Builds a settings screen of seven on/off rows. Each row is a shared row layout: its key label
 * gets a title from homeSetTitles, its value label is hidden, and its switch starts from a value
 * read through SettingsManager. Flipping a switch runs three steps in order: store the new state,
 * post an event on RxBus for some rows, then submit a GAManager record under the
 * ga_view_click_main category with label 开 or 关. The first three rows post a HomeBookmarkBean
 * built in place. The navigation row posts a bean loaded from the database, the second-screen row
 * posts a FlagEvent, and the last two rows post nothing.
 */
package com.zendarel.sharkbrowser.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.dao.HomeBookmarkBeanDao
import com.zendarel.sharkbrowser.event.FlagEvent
import com.zendarel.sharkbrowser.event.HomeBookmarkAddEvent
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.base.GAManager
import com.calsavik.base.util.RxBus
import com.zendarel.sharkbrowser.db.dbQuery
import kotlinx.android.synthetic.main.activity_home_page_setting.*
import kotlinx.android.synthetic.main.activity_home_page_setting.view.*

class HomePageSettingActivity : BaseActivity() {

    // The layout must be set before toolbar and the row views are touched, because initView
    // reaches them through synthetic accessors. The title is cleared before the toolbar becomes
    // the action bar.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_page_setting)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        initView()
    }

    private fun initView() {
        // Indexes 0 to 6 follow the row order below, and each row reads one fixed index, so
        // reordering this array relabels the rows.
        val homeSetTitles = arrayOf(
            "显示书签",
            "显示小说",
            "显示文件管理",
            "显示网址导航",
            "显示热门搜索",
            "显示第二屏",
            "显示搜索联想词"
        )
        // Inside apply, key, value and switchBtn resolve through this row's own view via the
        // view.* synthetic import, so every row reaches its own controls even though the rows
        // share ids.
        showBMBox.apply {
            key.text = homeSetTitles[0]
            value.visibility = View.GONE
            // The switch is set from the stored value before the listener is attached, so
            // restoring the initial state writes no setting, posts no event and submits no
            // GAManager record.
            switchBtn.isChecked = SettingsManager.getShowBookmark()
            switchBtn.visibility = View.VISIBLE
            // The posted bean is built only for the event and is not written to the database here.
            switchBtn.setOnCheckedChangeListener { _, isChecked ->
                //SP
                SettingsManager.setShowBookmark(isChecked)
                //发下，改变木面的书签状态
                val eventHomeBookMark = HomeBookmarkBean().apply {
                    // The bookmark, novel and file manager rows differ only in id, serverUrl,
                    // serverName, serverImage, the setter they call and the GAManager action
                    // resource.
                    id = 6666666662
                    serverUrl = "http://zjzy.bookmark.com"
                    serverName = getString(R.string.homesetting_bookmark)
                    channelFlag2 = "1"
                    from = 1
                    serverImage = "icon_home_bookmark"
                    // action carries the direction: turning the switch on sends add, and turning
                    // it off sends del.
                    action = if (isChecked) {
                        "add"
                    } else {
                        "del"
                    }
                    // cfTag shortCut marks these built-in shortcut beans, and the navigation row's
                    // query below skips any bean with this tag.
                    cfTag = "shortCut"
                }
                RxBus.post(HomeBookmarkAddEvent(eventHomeBookMark))
                //GA埋点-首页-设置
                if (isChecked) {
                    // The two branches differ only in the label, 开 when on and 关 when off. The
                    // last three rows compute this label once instead.
                    GAManager.Builder()
                        .setCategory(getString(R.string.ga_view_click_main))
                        .setAction(getString(R.string.ga_view_click_main_url_bookmark))
                        .setLabel("开")
                        .submit()
                } else {
                    GAManager.Builder()
                        .setCategory(getString(R.string.ga_view_click_main))
                        .setAction(getString(R.string.ga_view_click_main_url_bookmark))
                        .setLabel("关")
                        .submit()
                }
            }
        }

        // Same pattern as the bookmark row, using the novel id, url, string resource and GAManager
        // action.
        showNovelBox.apply {
            key.text = homeSetTitles[1]
            value.visibility = View.GONE
            switchBtn.isChecked = SettingsManager.getShowNovel()
            switchBtn.visibility = View.VISIBLE
            switchBtn.setOnCheckedChangeListener { _, isChecked ->
                //SP
                SettingsManager.setShowNovel(isChecked)
                //发下，改变木面的书签状态
                val eventHomeBookNovel = HomeBookmarkBean().apply {
                    id = 6666666661
                    serverUrl = "http://zjzy.novel.com"
                    serverName = getString(R.string.homesetting_novel)
                    channelFlag2 = "1"
                    from = 1
                    serverImage = "icon_home_novel"
                    action = if (isChecked) {
                        "add"
                    } else {
                        "del"
                    }
                    cfTag = "shortCut"
                }
                RxBus.post(HomeBookmarkAddEvent(eventHomeBookNovel))
                //GA埋点-首页-设置
                if (isChecked) {
                    GAManager.Builder()
                        .setCategory(getString(R.string.ga_view_click_main))
                        .setAction(getString(R.string.ga_view_click_main_url_novel))
                        .setLabel("开")
                        .submit()
                } else {
                    GAManager.Builder()
                        .setCategory(getString(R.string.ga_view_click_main))
                        .setAction(getString(R.string.ga_view_click_main_url_novel))
                        .setLabel("关")
                        .submit()
                }
            }
        }

        // Same pattern for the file manager row. The local name eventHomeBookNovel is reused here
        // but holds the file manager bean.
        showFileManagerBox.apply {
            key.text = homeSetTitles[2]
            value.visibility = View.GONE
            switchBtn.isChecked = SettingsManager.getShowFileManager()
            switchBtn.visibility = View.VISIBLE
            switchBtn.setOnCheckedChangeListener { _, isChecked ->
                //SP
                SettingsManager.setShowFileManager(isChecked)
                //发下，改变木面的书签状态
                val eventHomeBookNovel = HomeBookmarkBean().apply {
                    id = 6666666663
                    serverUrl = "http://zjzy.filemanager.com"
                    serverName = getString(R.string.homesetting_filemanager)
                    channelFlag2 = "1"
                    from = 1
                    serverImage = "icon_home_file"
                    action = if (isChecked) {
                        "add"
                    } else {
                        "del"
                    }
                    cfTag = "shortCut"
                }
                RxBus.post(HomeBookmarkAddEvent(eventHomeBookNovel))
                //GA埋点-首页-设置
                if (isChecked) {
                    GAManager.Builder()
                        .setCategory(getString(R.string.ga_view_click_main))
                        .setAction(getString(R.string.ga_view_click_main_url_file))
                        .setLabel("开")
                        .submit()
                } else {
                    GAManager.Builder()
                        .setCategory(getString(R.string.ga_view_click_main))
                        .setAction(getString(R.string.ga_view_click_main_url_file))
                        .setLabel("关")
                        .submit()
                }
            }
        }

        // This row sends a bean read from storage instead of one built here, so its event carries
        // whatever fields that stored bean holds.
        showWebNavigationBox.apply {
            key.text = homeSetTitles[3]
            value.visibility = View.GONE
            switchBtn.isChecked = SettingsManager.getShowWebNavigation()
            switchBtn.visibility = View.VISIBLE
            switchBtn.setOnCheckedChangeListener { _, isChecked ->
                //SP
                SettingsManager.setShowWebNavigation(isChecked)
                // One switch writes two settings, so from this screen the web navigation and
                // server feature flags always change together.
                SettingsManager.setShowServerFeature(isChecked)
                //发下，改变木面的书签状态 点击设置了其中，有一个发生了改变，就需要发下去，把整个模块的值都读出来，更新下面的数据
                val listPair = DBManager.daoSession!!.homeBookmarkBeanDao
                    .dbQuery()
                    .where(
                        HomeBookmarkBeanDao.Properties.From.eq(1),
                        HomeBookmarkBeanDao.Properties.CfTag.notEq("shortCut"),
                        HomeBookmarkBeanDao.Properties.ChannelFlag2.eq("1"),
                        HomeBookmarkBeanDao.Properties.ServerName.notEq("书签"),
                        HomeBookmarkBeanDao.Properties.ServerName.notEq("小说"),
                        HomeBookmarkBeanDao.Properties.ServerName.notEq("文件管理")
                    )
                    .list()
                // The query keeps beans with from 1, channelFlag2 1, a cfTag other than shortCut
                // and a serverName other than 书签, 小说 and 文件管理. daoSession must already be set, or
                // the !! throws. An event is posted only when exactly one bean matches. With zero
                // or two matches, no event is posted, but both settings and the GAManager record
                // still change.
                if (listPair.size == 1) {
                    // The loaded bean's action is changed in memory only and is not saved back
                    // through the DAO here.
                    listPair[0].action = if (isChecked) "add" else "del"
                    RxBus.post(HomeBookmarkAddEvent(listPair[0]))
                }
                //GA埋点-首页-设置
                if (isChecked) {
                    GAManager.Builder()
                        .setCategory(getString(R.string.ga_view_click_main))
                        .setAction(getString(R.string.ga_view_click_main_url_all))
                        .setLabel("开")
                        .submit()
                } else {
                    GAManager.Builder()
                        .setCategory(getString(R.string.ga_view_click_main))
                        .setAction(getString(R.string.ga_view_click_main_url_all))
                        .setLabel("关")
                        .submit()
                }
            }
        }

        // The last three rows use raw keys with getBoolean and put instead of dedicated
        // SettingsManager methods.
        showHotSearch.apply {
            key.text = homeSetTitles[4]
            value.visibility = View.GONE
            // The default of true means that a key never written shows the switch as on.
            switchBtn.isChecked = SettingsManager.getBoolean("key_show_hot_search", true)
            switchBtn.visibility = View.VISIBLE
            switchBtn.setOnCheckedChangeListener { _, isChecked ->
                //SP
                SettingsManager.put("key_show_hot_search", isChecked)
                //GA埋点-首页-设置
                var isOff = if (isChecked) {
                    "开"
                } else {
                    "关"
                }
                // The action is a literal string here, not a string resource as in the first four
                // rows.
                GAManager.Builder()
                    .setCategory(getString(R.string.ga_view_click_main))
                    .setAction("热门搜索")
                    .setLabel(isOff)
                    .submit()
            }
        }

        showSecondScreen.apply {
            key.text = homeSetTitles[5]
            value.visibility = View.GONE
            // Like hot search, this row defaults to on when key_show_second_screen has never been
            // written.
            switchBtn.isChecked = SettingsManager.getBoolean("key_show_second_screen", true)
            switchBtn.visibility = View.VISIBLE
            switchBtn.setOnCheckedChangeListener { _, isChecked ->
                //SP
                SettingsManager.put("key_show_second_screen", isChecked)
                // FlagEvent carries only the new boolean. This is the one row whose event is not a
                // HomeBookmarkAddEvent.
                RxBus.post(FlagEvent(isChecked))
                //GA埋点-首页-设置
                var isOff = if (isChecked) {
                    "开"
                } else {
                    "关"
                }
                GAManager.Builder()
                    .setCategory(getString(R.string.ga_view_click_main))
                    .setAction("显示第二屏")
                    .setLabel(isOff)
                    .submit()
            }
        }

        showAssociateWord.apply {
            key.text = homeSetTitles[6]
            value.visibility = View.GONE
            // The key name differs from the row title, so a rename must change both this read and
            // the put below.
            switchBtn.isChecked = SettingsManager.getBoolean("key_show_search_associateword", true)
            switchBtn.visibility = View.VISIBLE
            switchBtn.setOnCheckedChangeListener { _, isChecked ->
                //SP
                SettingsManager.put("key_show_search_associateword", isChecked)
                //GA埋点-首页-设置
                var isOff = if (isChecked) {
                    "开"
                } else {
                    "关"
                }
                // This row only stores the setting and records it, with no RxBus event.
                GAManager.Builder()
                    .setCategory(getString(R.string.ga_view_click_main))
                    .setAction("显示搜索联想词")
                    .setLabel(isOff)
                    .submit()
            }
        }

    }
    // Only the toolbar home button is handled, and it finishes the activity. Every item, including
    // home, still returns the superclass result.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
