/*
 * EditText that hands the back key to a listener while the keyboard is up, consuming it so neither
 * the keyboard nor the activity acts on it.
 */
package com.zendarel.sharkbrowser.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText

/** EditText that reports the back key pressed while the keyboard is up. */
class InputEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    private var backListener: BackListener? = null

    fun setBackListener(listener: BackListener) {
        backListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only the release with a listener set is consumed; presses, other keys, or no listener
        // fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && backListener != null) {
            backListener?.back(this)
            return true
        }
        return super.onKeyPreIme(keyCode, event)
    }

    interface BackListener {
        fun back(v: TextView)
    }
}
