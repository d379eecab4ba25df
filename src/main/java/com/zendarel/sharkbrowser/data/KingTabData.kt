package com.zendarel.sharkbrowser.data

/** A saved tab: whether it was the active one, whether it shows the home page, and its pages. */
data class KingTabData(var isChecked: Boolean, var isHome: Boolean, val webData: List<WebData>?)
