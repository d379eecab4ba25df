/*
 * Shows a search input dialog that cannot be cancelled by back or outside touch, can be pre-filled
 * with text, and opens the soft keyboard on the input. Confirm passes non-empty text to the
 * hosting SearchActivity and closes the dialog; cancel only closes it.
 */
package com.zendarel.sharkbrowser.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.SearchActivity

/**
 * The host must be an Activity, and only a SearchActivity host ever receives the search text.
 */
class SearchEditDialog(val context: Activity, private val message: String? = null)
    : Dialog(context, R.style.commonDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_search_edit)
        window?.setWindowAnimations(R.style.searchEditAnim)
        setCancelable(false)
        // For message "abc", the text is set and the caret is placed at index 3, after the last
        // character.
        message?.let {
            findViewById<EditText?>(R.id.searchEdit)?.setText(it)
            findViewById<EditText?>(R.id.searchEdit)?.setSelection(it.length)
        }
        findViewById<TextView>(R.id.searchEdit_confirm).setOnClickListener {
            val searchText = findViewById<EditText>(R.id.searchEdit).text.toString()
            // If the input is empty or the host is not a SearchActivity, nothing is searched, but
            // the dialog still closes.
            if (context is SearchActivity && searchText.isNotEmpty()) {
                // Posted to the view rather than called directly, so goToSearch runs 200 ms later,
                // after the dismiss() below has taken effect.
                findViewById<EditText?>(R.id.searchEdit)?.postDelayed({
                    (context as? SearchActivity)?.goToSearch(searchText)
                }, 200)
            }
            dismiss()
        }
        findViewById<TextView>(R.id.searchEdit_cancel).setOnClickListener {
            dismiss()
        }
        // Posted with a delay of 0 so that focus and the keyboard request run after onCreate
        // returns and the dialog's views are attached.
        findViewById<EditText?>(R.id.searchEdit)?.postDelayed({
            findViewById<EditText>(R.id.searchEdit).isFocusable = true
            findViewById<EditText>(R.id.searchEdit).isFocusableInTouchMode = true
            findViewById<EditText>(R.id.searchEdit).requestFocus()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.showSoftInput(findViewById<EditText>(R.id.searchEdit), 0)
        }, 0)
    }
}
