package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.manager.SettingsManager

/**
 * Quick switch of the search engine among the four built-in ones; a pick stores its URL template
 * (as the search-engine settings screen does) and closes the dialog.
 */
class SeCheckDialog(context: Activity) : Dialog(context, R.style.commonDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_se_check)
        window?.setWindowAnimations(R.style.dialogAnim)
        choose(R.id.seBaidu, "https://m.baidu.com/s?from={key}&word={keyword}")
        choose(R.id.seSougou, "https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}")
        choose(R.id.seShenma, "https://yz.m.sm.cn/s?from={key}&q={keyword}")
        choose(R.id.se360, "http://m.so.com/s?q={keyword}&src=home&srcg={key}&nav=0")
    }

    private fun choose(id: Int, url: String) {
        findViewById<TextView>(id).setOnClickListener {
            SettingsManager.searchEngineUrl = url
            dismiss()
        }
    }
}
