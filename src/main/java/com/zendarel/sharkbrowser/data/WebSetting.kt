package com.zendarel.sharkbrowser.data

/** What the user chose for one site: its UA, ad blocking and JavaScript. */
data class WebSetting(var ua: String, var adBlock: Boolean, var jsEnable: Boolean)
