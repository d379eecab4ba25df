package com.zendarel.sharkbrowser.widget

/** One share target on the share board: its icon and name. */
class ShareBoardBean(val drawableResId: Int, val text: String)
