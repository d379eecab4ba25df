package com.zendarel.sharkbrowser.module.home

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Shows the icon of the chosen search engine at the left of the home search box. The setting is
 * read off the main thread; an unknown engine keeps the plain search icon.
 */
class UpdateSeTask(private val homePage: BrowserHomePage) : (AnkoAsyncContext<BrowserHomePage>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<BrowserHomePage>) {
        val iconId = when (SettingsManager.searchEngineUrl) {
            "https://m.baidu.com/s?from={key}&word={keyword}" -> R.drawable.icon_se_baidu
            "https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}" -> R.drawable.icon_se_sougou
            "https://yz.m.sm.cn/s?from={key}&q={keyword}" -> R.drawable.icon_se_shenma
            "http://m.so.com/s?q={keyword}&src=home&srcg={key}&nav=0" -> R.drawable.icon_se_360
            else -> return
        }
        context.uiThread {
            it.findViewById<ImageView>(R.id.homeSearch)?.setImageDrawable(ContextCompat.getDrawable(homePage.context, iconId))
        }
    }
}
