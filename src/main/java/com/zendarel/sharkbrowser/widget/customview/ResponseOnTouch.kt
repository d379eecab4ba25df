package com.zendarel.sharkbrowser.widget.customview

/** Told the value a touch picked on a setting bar. */
interface ResponseOnTouch {
    fun onTouchResponse(volume: Int)
}
