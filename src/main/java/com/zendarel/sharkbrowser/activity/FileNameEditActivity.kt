/*
 * Lets the user edit a name passed in the "fileName" extra and returns the result by posting it on
 * RxBus rather than as an activity result. onCreate fills the field, keeps the keyboard up and
 * wires the toolbar, the save button and the field's back callback. The two back paths both go
 * through onBackPressed, which hides the keyboard before finishing.
 */
package com.zendarel.sharkbrowser.activity

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.event.EventMessage
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.widget.InputEditText
import com.calsavik.base.util.RxBus

class FileNameEditActivity : BaseActivity() {

    /**
     * Copy of the incoming extra as text; stays empty when no "fileName" extra is present.
     */
    private var fileName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flie_name_edit)
        setSupportActionBar(findViewById(R.id.toolbar))
        // The extra is read as Any?, so a non-string value still works through toString (e.g. 12
        // becomes "12").
        intent?.extras?.get("fileName")?.let {
            findViewById<InputEditText>(R.id.rName).setText(it.toString())
            fileName = it.toString()
        }

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.saveCurrentData).setOnClickListener {
            // Null, empty or whitespace-only text blocks saving.
            if (findViewById<InputEditText>(R.id.rName).text.isNullOrBlank()) {
                showToast("请输入名称!")
            } else {
                // 9527: event code for the renamed file name
                RxBus.post(EventMessage(9527, findViewById<InputEditText>(R.id.rName).text.toString()))
                finish()
            }

        }
        // Sends the field's back callback through onBackPressed so the keyboard is hidden the same
        // way as for the toolbar arrow.
        findViewById<InputEditText>(R.id.rName).setBackListener(object:InputEditText.BackListener{
            override fun back(v: TextView) {
                onBackPressed()
            }
        })
    }

    override fun onBackPressed() {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if(manager.isActive){
            manager.hideSoftInputFromWindow(findViewById<InputEditText>(R.id.rName).windowToken,InputMethodManager.HIDE_NOT_ALWAYS)
        }
        // Finishes without calling super and sets no result, so callers learn the new name only
        // through the RxBus event.
        finish()
    }
}
