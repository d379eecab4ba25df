package com.zendarel.sharkbrowser.data

import java.util.UUID

/**
 * A user script. A passive one runs by itself on pages whose host matches domain (a JSON array of
 * patterns), after the DOM is loaded when domLoaded is set; an active one runs when the user picks
 * it.
 */
data class JsExtend(
    var name: String,
    var jsCode: String,
    var domain: String = "",
    var domLoaded: Boolean = false,
    var passive: Boolean = false,
    var enable: Boolean? = true,
    var id: String = UUID.randomUUID().toString()
)
