/*
 * Screen for choosing the ad network mode kept by SettingsManager, one of three values: WiFi only
 * (0), all networks (1) or off (2). On creation it marks the saved choice with its check image.
 * Each row click saves the new value at once and shows only that row's image, with no confirm
 * step. The toolbar home button closes the screen.
 */
package com.zendarel.sharkbrowser.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.manager.SettingsManager

class ADNetworkChoseActivity : BaseActivity(), View.OnClickListener {


    /**
     * These numbers are the values SettingsManager stores, so changing them would change the
     * meaning of choices already saved.
     */
    private val wifi = 0 //仅WiFi
    private val wifiAndTraffic = 1 //所有网络
    private val shutdown = 2 //关闭

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_adnetwork_chose)
        // 设置头部
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle("");
        setSupportActionBar(findViewById(R.id.toolbar));
        initView()
    }

    /**
     * 绑定点击事件并显示当前选中的模式
     */
    fun initView() {
        findViewById<RelativeLayout>(R.id.rl_wifi).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_wifiAndTraffic).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_shutdown).setOnClickListener(this)
        // Only the matching image is made visible and the others keep their layout default; a
        // stored value outside 0 to 2 marks none.
        val type = SettingsManager.getAdNetworkMode()
        if (type == wifi) {
            findViewById<ImageView>(R.id.iv_wifi).visibility = View.VISIBLE
        } else if (type == wifiAndTraffic) {
            findViewById<ImageView>(R.id.iv_wifiandTraffic).visibility = View.VISIBLE
        } else if (type == shutdown) {
            findViewById<ImageView>(R.id.iv_shutdown).visibility = View.VISIBLE
        }
    }

    /**
     * 头部返回按钮
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The !! throws if item is null. The home arrow finishes the screen, and every item still
        // falls through to super.
        when (item!!.itemId) {
            android.R.id.home -> finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * 各控件点击之后进行保存
     */
    override fun onClick(view: View?) {
        // Each branch sets all three images, so exactly one check shows after the click, whatever
        // was visible before.
        when (view!!.id) {
            R.id.rl_wifi -> //仅WiFi
            {
                SettingsManager.setAdNetworkMode(wifi)
                findViewById<ImageView>(R.id.iv_wifi).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_wifiandTraffic).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_shutdown).visibility = View.GONE
            }
            R.id.rl_wifiAndTraffic -> //所有网络
            {
                SettingsManager.setAdNetworkMode(wifiAndTraffic)
                findViewById<ImageView>(R.id.iv_wifi).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_wifiandTraffic).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_shutdown).visibility = View.GONE
            }
            R.id.rl_shutdown -> //关闭
            {
                SettingsManager.setAdNetworkMode(shutdown)
                findViewById<ImageView>(R.id.iv_wifi).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_wifiandTraffic).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_shutdown).visibility = View.VISIBLE
            }
        }
    }
}
