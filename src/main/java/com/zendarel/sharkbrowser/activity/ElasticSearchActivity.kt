/*
 * Shows two lists of search engines loaded from SettingsManager. The first holds every stored
 * engine as a slide row with an enable switch, and the second holds only the enabled ones as
 * tappable rows. A marker shows the row whose url equals SettingsManager.searchEngineUrl. Each row
 * carries its engine url as its view tag, which is how a row in one list finds its twin in the
 * other. Switching, deleting or tapping writes through SettingsManager, and the add and edit
 * dialogs rebuild both lists when they are dismissed.
 */
package com.zendarel.sharkbrowser.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.kyleduo.switchbutton.SwitchButton
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.data.SearchEngine
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.SearchEngieEditDialog
import com.calsavik.calendartime.widget.SlidingItemMenuLayout

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.firstChild
import org.jetbrains.anko.firstChildOrNull
import org.jetbrains.anko.uiThread

class ElasticSearchActivity : BaseActivity(), View.OnClickListener {

    /**
     * Marker image of the selected row; selectS hides it before showing the next one, so at most
     * one marker is visible while the rows stay in place.
     */
    private var mLastSelectSeTag: View? = null

    /**
     * Reads the engines off the main thread and rebuilds both lists on the UI thread. Clearing
     * first matters because this runs again after every dialog dismissal, and without it rows
     * would be duplicated.
     */
    private fun initData() {
        doAsync {
            val userAddSe = SettingsManager.getSearchEngines()
            uiThread {
                findViewById<LinearLayout>(R.id.defaultSeList).removeAllViews()
                for (searchEngine in userAddSe) {
                    createDefaultSe(searchEngine)
                }
                findViewById<LinearLayout>(R.id.userAddSeList).removeAllViews()

                // Only engines with enable set get a row in userAddSeList.
                userAddSe.filter { it.enable }.forEach {
                    createUserAddSe(it)
                }
            }
        }
    }

    private fun initView() {

        // The add button is handled in onClick, which opens an empty edit dialog.
        findViewById<FrameLayout>(R.id.settingAddNewSe).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.settingAddNewSe -> {
                val settingEditAddSeDialog = SearchEngieEditDialog(this)
                // Reloading on dismiss makes both lists show whatever the dialog stored.
                settingEditAddSeDialog.setOnDismissListener {
                    initData()
                }
                settingEditAddSeDialog.show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_elastic_search)
        findViewById<Toolbar>(R.id.toolbarElastic).title = ""
        setSupportActionBar(findViewById(R.id.toolbarElastic))
        initView()
        initData()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // Home closes the screen, and every item is still passed to super.
        return super.onOptionsItemSelected(item)
    }

    private fun createDefaultSe(searchEngine: SearchEngine) {
        val cell = View.inflate(this, R.layout.cell_item_slide, null)
        cell.findViewById<TextView>(R.id.key).text = searchEngine.name
        cell.tag = searchEngine.url
        cell.findViewById<TextView>(R.id.value).visibility = View.GONE
        cell.findViewById<SwitchButton>(R.id.switchBtn).isChecked = searchEngine.enable
        cell.findViewById<SwitchButton>(R.id.switchBtn).visibility = View.VISIBLE
        // Sliding is turned off only for rows whose engine has a non-empty icon; engines whose
        // icon is null or empty stay slidable.
        searchEngine.icon?.takeIf { it.isNotEmpty() }?.let {
            cell.findViewById<SlidingItemMenuLayout>(R.id.slideLayout)?.setSlidingEnable(false)
        }

        cell.findViewById<TextView>(R.id.sliding_menu_edit)?.setOnClickListener {
            val settingEditAddSeDialog = SearchEngieEditDialog(this, searchEngine)
            settingEditAddSeDialog.setOnDismissListener {
                initData()
            }
            settingEditAddSeDialog.show()
        }

        cell.findViewById<TextView>(R.id.sliding_menu_delete)?.setOnClickListener {
            // Deleting the engine that is currently in use makes the fixed fallback url the one in
            // use and moves the marker to its row.
            if (searchEngine.url == SettingsManager.searchEngineUrl) {
                SettingsManager.searchEngineUrl = "https://m.baidu.com/s?from={key}&word={keyword}"
                findViewById<LinearLayout>(R.id.userAddSeList).firstChildOrNull {
                    it.tag == "https://m.baidu.com/s?from={key}&word={keyword}"
                }?.let {
                    selectS(it.findViewById<ImageView>(R.id.elasticImg))
                }
            }
            // The second argument is passed only here; the switch listener updates without it.
            SettingsManager.updateSearchEngine(searchEngine, true)
            // Rows are removed only while this cell is still attached. The twin in userAddSeList
            // is found by its url tag and may be absent if the engine was disabled.
            if (cell.parent != null) {
                findViewById<LinearLayout>(R.id.defaultSeList).removeView(cell)
                findViewById<LinearLayout>(R.id.userAddSeList).firstChildOrNull { it.tag == searchEngine.url }
                    ?.let { findViewById<LinearLayout>(R.id.userAddSeList).removeView(it) }
            }

        }
        cell.findViewById<SwitchButton>(R.id.switchBtn).setOnCheckedChangeListener { buttonView, isChecked ->
            searchEngine.enable = isChecked
            SettingsManager.updateSearchEngine(searchEngine)
            // Enabling appends a new row at the end of userAddSeList; disabling removes the row
            // whose tag matches this url.
            if (isChecked) {
                createUserAddSe(searchEngine)
            } else {
                findViewById<LinearLayout>(R.id.userAddSeList).removeView(findViewById<LinearLayout>(R.id.userAddSeList)
                        .firstChild { it.tag == searchEngine.url })

                if (searchEngine.url == SettingsManager.searchEngineUrl) {
                    SettingsManager.searchEngineUrl = "https://m.baidu.com/s?from={key}&word={keyword}"
                    // The marker moves to whichever row is first in userAddSeList, not to a row
                    // chosen by url. With the list empty the call gets null and only hides the old
                    // marker.
                    selectS(findViewById<LinearLayout>(R.id.userAddSeList).getChildAt(0)?.findViewById<ImageView>(R.id.elasticImg))
                }
            }
        }
        val param = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<LinearLayout>(R.id.defaultSeList).addView(cell, param)
    }

    private fun createUserAddSe(searchEngine: SearchEngine) {
        val cell = View.inflate(this@ElasticSearchActivity, R.layout.elastic_set_item, null)
        cell.tag = searchEngine.url
        cell.findViewById<TextView>(R.id.elasticName).text = searchEngine.name
        // For the current engine, selectS runs before the visibility is set, so the old marker is
        // hidden and this one becomes the tracked marker. For example, in a rebuild of three rows
        // only the row whose url equals searchEngineUrl is tracked.
        cell.findViewById<ImageView>(R.id.elasticImg).visibility = if(searchEngine.url == SettingsManager.searchEngineUrl){
            selectS(cell.findViewById<ImageView>(R.id.elasticImg))
            View.VISIBLE
        }else{
            View.GONE
        }

        // Tapping a row makes its engine the current one and moves the marker to it.
        cell.setOnClickListener {
            SettingsManager.searchEngineUrl = searchEngine.url
            selectS(cell.findViewById<ImageView>(R.id.elasticImg))
        }
        val param = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<LinearLayout>(R.id.userAddSeList).addView(cell, param)
    }

    // Hides the previous selection marker and shows the given one
    private fun selectS(v: View?) {
        mLastSelectSeTag?.visibility = View.GONE
        mLastSelectSeTag = v
        mLastSelectSeTag?.visibility = View.VISIBLE
    }

}
