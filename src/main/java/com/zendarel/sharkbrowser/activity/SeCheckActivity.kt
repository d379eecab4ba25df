/*
 * Lets the user choose one of four search engines and highlights the current one. Clicking a box
 * stores a URL template with {keyword} and {key} placeholders in SettingsManager.searchEngineUrl,
 * then reruns initData. initData recolors the four labels: the selected one gets mainColor and the
 * others get tabNoTextBgColor. The selection is found by exact comparison with the same templates,
 * so each string in onClick must match its twin in initData.
 */
package com.zendarel.sharkbrowser.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.manager.SettingsManager
import kotlinx.android.synthetic.main.activity_se_check.*

class SeCheckActivity : BaseActivity(), View.OnClickListener {

    // A single listener serves all four boxes registered in initView. Any other id does nothing.
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.se_baiduBox -> {
                SettingsManager.searchEngineUrl = "https://m.baidu.com/s?from={key}&word={keyword}"
                // initData is rerun right after the write so the highlight moves immediately.
                initData()
            }
            R.id.se_sougouBox -> {
                SettingsManager.searchEngineUrl = "https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}"
                initData()
            }
            R.id.se_shenmaBox -> {
                SettingsManager.searchEngineUrl = "https://yz.m.sm.cn/s?from={key}&q={keyword}"
                initData()
            }
            R.id.se_360Box -> {
                SettingsManager.searchEngineUrl = "http://m.so.com/s?q={keyword}&src=home&srcg={key}&nav=0"
                initData()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_se_check)

        toolbar.title = ""
        setSupportActionBar(toolbar)

        initView()
        // initData runs on open so the label for the stored choice is highlighted.
        initData()
    }

    // Home finishes the activity, then falls through to the superclass.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

  private  fun initView(){
        se_baiduBox.setOnClickListener(this)
        se_sougouBox.setOnClickListener(this)
        se_shenmaBox.setOnClickListener(this)
        se_360Box.setOnClickListener(this)
    }

    private fun initData() {
        // Baidu is the fallback. With an empty URL, index 1 or any index above 4 highlights it;
        // for example, index 7 selects Baidu, while index 0 highlights no label.
        se_baiduText.setTextColor(
            if (SettingsManager.searchEngineUrl == "https://m.baidu.com/s?from={key}&word={keyword}"
                || (SettingsManager.searchEngineUrl.isEmpty() && (SettingsManager.searchEngineIndex == 1 || SettingsManager.searchEngineIndex > 4))
            ) ContextCompat.getColor(this, R.color.mainColor)
            else ContextCompat.getColor(this, R.color.tabNoTextBgColor)
        )
        // The match is exact string equality. A stored, non-empty URL that differs from all four
        // templates highlights no label.
        se_sougouText.setTextColor(
            if (SettingsManager.searchEngineUrl == "https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}"
                || (SettingsManager.searchEngineUrl.isEmpty() && SettingsManager.searchEngineIndex == 2)
            ) ContextCompat.getColor(this, R.color.mainColor)
            else ContextCompat.getColor(this, R.color.tabNoTextBgColor)
        )
        se_shenmaText.setTextColor(
            if (SettingsManager.searchEngineUrl == "https://yz.m.sm.cn/s?from={key}&q={keyword}"
                || (SettingsManager.searchEngineUrl.isEmpty() && SettingsManager.searchEngineIndex == 3)
            ) ContextCompat.getColor(this, R.color.mainColor)
            else ContextCompat.getColor(this, R.color.tabNoTextBgColor)
        )
        se_360Text.setTextColor(
            if (SettingsManager.searchEngineUrl == "http://m.so.com/s?q={keyword}&src=home&srcg={key}&nav=0"
                || (SettingsManager.searchEngineUrl.isEmpty() && SettingsManager.searchEngineIndex == 4)
            ) ContextCompat.getColor(this, R.color.mainColor)
            else ContextCompat.getColor(this, R.color.tabNoTextBgColor)
        )

    }
}
