/*
 * Hosts a two-tab plugin screen. One tab shows PluginFragment and the other shows
 * PluginInstalledFragment, and a tab layout is bound to the pager. The addJsExtend button opens
 * AddJsExtendDialog. Other code can call updateInstalledPluginList to refresh the installed tab,
 * and the toolbar's home action closes the screen.
 */
package com.zendarel.sharkbrowser.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.adapter.base.CommonFragmentPagerAdapter
import com.zendarel.sharkbrowser.dialog.AddJsExtendDialog
import com.zendarel.sharkbrowser.fragment.PluginFragment
import com.zendarel.sharkbrowser.fragment.PluginInstalledFragment
import kotlinx.android.synthetic.main.activity_plugin.*
import unnamed.StatusBarHelper

class PluginActivity: BaseActivity(){

    private var sTitleList=ArrayList<String>()
    private var sFragmentList = ArrayList<Fragment>()
    /**
     * Both fragments are created once, with the activity. The installed fragment keeps its
     * concrete type so updateInstalledPluginList can call its method.
     */
    private var sPluginFragment: Fragment = PluginFragment.newInstance()
    private var sInstalledFragment: PluginInstalledFragment =
        PluginInstalledFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plugin)
        StatusBarHelper.transparentStatusBar(this)
        StatusBarHelper.setStatusBarDarkFont(this,true)

        // The title is cleared before the toolbar becomes the action bar, so no text title is
        // shown.
        PluginToolbar.title = ""
        setSupportActionBar(PluginToolbar)

        pluginViewPager.offscreenPageLimit = 2
        // Fragments and titles are added in matching order: index 0 pairs PluginFragment with
        // "插件中心" and index 1 pairs the installed list with "插件管理".
        sFragmentList.add(sPluginFragment)
        sFragmentList.add(sInstalledFragment)
        sTitleList.add("插件中心")
        sTitleList.add("插件管理")
        val adapter= CommonFragmentPagerAdapter(supportFragmentManager, sFragmentList, sTitleList)
        pluginViewPager.adapter = adapter
        pluginTabLayout.setupWithViewPager(pluginViewPager)
        //添加插件
        addJsExtend.setOnClickListener {  AddJsExtendDialog(this).show() }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Home is the toolbar's up button. It finishes the activity and still falls through to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The refresh is posted to the UI thread, so callers on worker threads can use this method.
     */
    fun updateInstalledPluginList() {
        runOnUiThread {
            sInstalledFragment.updateInstalledPluginList()
        }
    }
}
