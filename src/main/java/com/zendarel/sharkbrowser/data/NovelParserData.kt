package com.zendarel.sharkbrowser.data

/**
 * A reader script for novel sites whose URL matches urlPattern. An action starting with "#" marks
 * a JSONP parser; domain is a JSON array of the site domains.
 */
data class NovelParserData(
    var jsCode: String = "",
    var urlPattern: String = "",
    var action: String = "",
    var domain: String = ""
)
