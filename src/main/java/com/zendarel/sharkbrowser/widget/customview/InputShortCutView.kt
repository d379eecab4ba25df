/*
 * Each shortcut key inserts its own label text at the cursor of the EditText the listener
 * supplies; with no listener set, taps do nothing. The engine key opens a PopupMenu of the enabled
 * engines from SettingsManager. Picking an engine reports its url through onSeChanged. Picking the
 * last entry opens SearchEngieEditDialog and calls onCreateNew when that dialog is dismissed.
 */
package com.zendarel.sharkbrowser.widget.customview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.SearchEngieEditDialog

/**
 * Bar shown above the keyboard on the search page: a search engine switch and keys that type
 * common address parts into the search box at the cursor.
 */
class InputShortCutView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface ShortCutListener {
        fun onSeChanged(seUrl: String)
        fun onCreateNew()
        fun getSearchInputView(): EditText
    }

    private var listener: ShortCutListener? = null

    init {
        View.inflate(context, R.layout.view_input_shortcut, this)
        for (id in listOf(R.id.shortcutWww, R.id.shortcutDot, R.id.shortcutSlash, R.id.shortcutCom, R.id.shortcutCn)) {
            findViewById<TextView>(id).setOnClickListener { v ->
                val input = listener?.getSearchInputView() ?: return@setOnClickListener
                // selectionStart is -1 when the field has no cursor, so it is raised to 0 and the
                // text goes at the start.
                input.text.insert(input.selectionStart.coerceAtLeast(0), (v as TextView).text)
            }
        }
        findViewById<TextView>(R.id.shortcutSe).setOnClickListener { v -> showSeMenu(v) }
    }

    /** Enabled engines to pick from; the last entry adds a new engine. */
    private fun showSeMenu(anchor: View) {
        val engines = SettingsManager.getSearchEngines().filter { it.enable }
        val menu = PopupMenu(context, anchor)
        // Item ids are indexes into engines, so the click handler maps an id straight back to its
        // engine. The add entry takes id engines.size, one past the last engine.
        engines.forEachIndexed { i, engine -> menu.menu.add(0, i, i, engine.name) }
        menu.menu.add(0, engines.size, engines.size, R.string.addSearchEngine)
        menu.setOnMenuItemClickListener { item ->
            if (item.itemId < engines.size) {
                listener?.onSeChanged(engines[item.itemId].url)
            } else {
                val dialog = SearchEngieEditDialog(context, enableNew = true)
                // onCreateNew fires on any dismissal of the dialog, whether or not an engine was
                // added.
                dialog.setOnDismissListener { listener?.onCreateNew() }
                dialog.show()
            }
            true
        }
        menu.show()
    }

    fun setOnShortCutListener(listener: ShortCutListener) {
        this.listener = listener
    }
}
