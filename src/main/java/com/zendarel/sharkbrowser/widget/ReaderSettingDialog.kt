/*
 * Reader settings sheet that acts directly on the activity's PageView: text buttons call its page
 * loader, and a theme pick saves the number to ReaderPrefs, applies it and moves the tick.
 * showDialog calls show before finding views, since the content is set only in onCreate.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import net.telsario.novelreader.prefs.ReaderPrefs
import net.telsario.novelreader.widget.PageView

/** The standalone reader's settings sheet: text size and the five backgrounds, applied to the activity's page at once. */
class ReaderSettingDialog(private val activity: Activity) : Dialog(activity, R.style.buttomDialog) {

    private val themeIds = listOf(R.id.readerTheme1, R.id.readerTheme2, R.id.readerTheme3, R.id.readerTheme4, R.id.readerTheme5)

    /**
     * Looked up on each use, so the activity must hold a PageView with this id whenever a button
     * is clicked.
     */
    private val loader get() = activity.findViewById<PageView>(R.id.pageView).pageLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_reader_setting)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<TextView>(R.id.readerTextSmaller).setOnClickListener { loader.reduceTextSize() }
        findViewById<TextView>(R.id.readerTextBigger).setOnClickListener { loader.addTextSize() }
        // Theme numbers are 1-based: the third view in the list saves and applies theme 3.
        themeIds.forEachIndexed { index, id ->
            findViewById<TextView>(id).setOnClickListener {
                ReaderPrefs.setReaderTheme(activity, index + 1)
                loader.setTheme(index + 1, false)
                markTheme(index + 1)
            }
        }
    }

    /** Opens the sheet in the reader's background colour with the current theme marked. */
    fun showDialog(bgColor: Int, theme: Int) {
        show()
        findViewById<ViewGroup>(R.id.readerSettingBox).setBackgroundColor(bgColor)
        markTheme(theme)
    }

    private fun markTheme(theme: Int) {
        // Only the matching view gets a tick and the rest are cleared, so a theme outside 1 to 5
        // leaves all blank.
        themeIds.forEachIndexed { index, id -> findViewById<TextView>(id).text = if (index + 1 == theme) "✓" else "" }
    }
}
