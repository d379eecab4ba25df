/*
 * Lets the user choose how many videos are cached at once, from one to three. Tapping any of the
 * three box rows stores its number as a string in SettingsManager.downloadNum. setNumView then
 * reads that setting back to show a check mark only beside the matching row. onCreate draws the
 * stored value, so the screen opens showing the current choice.
 */
package com.zendarel.sharkbrowser.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.manager.SettingsManager

class CheckDownloadNumActivity : BaseActivity(), View.OnClickListener {

    /**
     * Each flag is applied on its own, and GONE also removes the hidden mark's space from the
     * layout.
     */
    private fun setCheckedView(one: Boolean, two: Boolean, three: Boolean) {
        findViewById<ImageView>(R.id.one_Checked).visibility = if (one) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.two_Checked).visibility = if (two) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.three_Checked).visibility =
            if (three) View.VISIBLE else View.GONE
    }

    /**
     * For example, a stored "2" gives false, true, false, so only two_Checked is visible. A value
     * other than "1", "2" or "3", such as an empty string, shows no mark.
     */
    private fun setNumView() {
        setCheckedView(
            SettingsManager.downloadNum == "1",
            SettingsManager.downloadNum == "2",
            SettingsManager.downloadNum == "3"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_num)
        findViewById<Toolbar>(R.id.toolbar).title = ""
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<LinearLayout>(R.id.one_box).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.two_box).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.three_box).setOnClickListener(this)
        // The check mark reflects the saved setting before any tap happens.
        setNumView()
        findViewById<TextView>(R.id.tip).apply {
            text = "温馨提示:\n请根据网络状况，选择同时缓存视频个数\n" +
                    "1.网速较好，推荐选择2-3个，享受多个视频同时高速缓存。\n" +
                    "2.网络不佳，推荐选择1个，集中网速帮助单个视频更快下载。"
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> this@CheckDownloadNumActivity.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each branch writes the setting first and then redraws from it, so the marks always match
     * what was stored. A null view matches no branch.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.one_box -> {
                SettingsManager.downloadNum = "1"
                setNumView()
            }
            R.id.two_box -> {
                SettingsManager.downloadNum = "2"
                setNumView()
            }
            R.id.three_box -> {
                SettingsManager.downloadNum = "3"
                setNumView()
            }
        }
    }
}
