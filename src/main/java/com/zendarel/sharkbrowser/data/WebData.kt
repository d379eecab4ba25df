package com.zendarel.sharkbrowser.data

/**
 * One page of a tab as it is saved and restored.
 */
data class WebData(
    var url: String?,
    var title: String? = "",
    var isHome: Boolean = false,
    var isCurrentChecked: Boolean = false,
    var isMutulWindow: Boolean = false
) {
    /** A page opened in a new tab, which becomes that tab's current page. */
    constructor(url: String?, isCurrentChecked: Boolean) : this(url, "", false, isCurrentChecked)
}
