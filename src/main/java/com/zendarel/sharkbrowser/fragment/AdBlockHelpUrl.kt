/*
 * Holds the constant web address of a help page on writing ad-filter rules.
 */
package com.zendarel.sharkbrowser.fragment

/**
 * 广告过滤规则编写说明的网页地址
 */
object AdBlockHelpUrl {

    const val adBlockHelpUrl = "https://help.eyeo.com/adblockplus/how-to-write-filters"
}
