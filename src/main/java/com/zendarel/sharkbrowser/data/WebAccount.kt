package com.zendarel.sharkbrowser.data

/** A saved sign-in of one site, for the site's password fill. */
data class WebAccount(var account: String = "", var pwd: String = "")
