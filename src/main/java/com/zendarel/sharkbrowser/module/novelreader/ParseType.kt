package com.zendarel.sharkbrowser.module.novelreader

/** How a site's chapters are read: from the web page itself, or through the site's JSONP rule. */
enum class ParseType {
    WEB,
    JSONP
}
