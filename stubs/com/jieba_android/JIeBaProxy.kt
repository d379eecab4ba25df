// Replacement for the JieBa plugin's entry class (outside code, delivered as the PluginJieBa
// module): it hands on to the served jieba-analysis segmenter. Like the real module's code, it
// can't be had before the module is installed.
package com.jieba_android

import android.content.Context
import com.android.vending.splitinstall.PlayStoreSplitDelivery
import com.huaban.analysis.jieba.JiebaSegmenter
import com.zendarel.sharkbrowser.pluginmanagement.api.JieBaSegmenterApi

class JIeBaProxy : JieBaSegmenterApi {
    private var segmenter: JiebaSegmenter? = null

    init {
        check(PlayStoreSplitDelivery.isInstalled("PluginJieBa")) { "PluginJieBa is not installed" }
    }

    override fun init(context: Context) {
        segmenter = JiebaSegmenter()
    }

    override fun getDividedString(inputString: String?): ArrayList<String>? =
        inputString?.let { text -> segmenter?.sentenceProcess(text)?.let { ArrayList(it) } }
}
