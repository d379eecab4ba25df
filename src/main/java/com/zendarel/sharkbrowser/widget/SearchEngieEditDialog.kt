package com.zendarel.sharkbrowser.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.SearchEngine
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.manager.SettingsManager
import java.util.UUID

/**
 * Adds a search engine, or edits [engine] when one is given. The address must hold %@ where the
 * search words go, as on the add-engine page. An engine added with [enableNew] (from the search
 * screen, which lists only enabled engines) is saved enabled.
 */
class SearchEngieEditDialog(context: Context, private val engine: SearchEngine? = null, private val enableNew: Boolean = false) :
    Dialog(context, R.style.commonDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_se_edit)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val name = findViewById<EditText>(R.id.seName)
        val url = findViewById<EditText>(R.id.seUrl)
        engine?.let {
            name.setText(it.name)
            url.setText(it.url)
        }
        findViewById<android.view.View>(R.id.searchEngineEditBack).setOnClickListener { dismiss() }
        findViewById<android.view.View>(R.id.searchEngineEditSave).setOnClickListener {
            when {
                name.text.isEmpty() -> context.showToast("请输入名称")
                url.text.isEmpty() -> context.showToast("请输入链接")
                !url.text.contains("%@") -> context.showToast("链接必须包含%@")
                engine == null -> {
                    SettingsManager.saveSearchEngine(SearchEngine(UUID.randomUUID().toString(),
                        url.text.toString(), name.text.toString(), "", enableNew))
                    dismiss()
                }
                else -> {
                    SettingsManager.updateSearchEngine(engine, true)
                    engine.name = name.text.toString()
                    engine.url = url.text.toString()
                    SettingsManager.saveSearchEngine(engine)
                    dismiss()
                }
            }
        }
    }
}
