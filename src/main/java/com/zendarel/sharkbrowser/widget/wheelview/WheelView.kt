package com.zendarel.sharkbrowser.widget.wheelview

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/**
 * A scroll wheel of text items; the item at the centre is the selected one.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    NumberPicker(context, attrs) {

    val selectedPosition: Int
        get() = value

    fun setItems(items: List<String>, selected: Int) {
        displayedValues = null
        minValue = 0
        maxValue = items.size - 1
        displayedValues = items.toTypedArray()
        value = selected
        wrapSelectorWheel = false
    }
}
