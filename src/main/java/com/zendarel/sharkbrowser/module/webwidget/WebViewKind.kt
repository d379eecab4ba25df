/*
 * Defines three integer constants, 0 to 2, that label web view kinds.
 */
package com.zendarel.sharkbrowser.module.webwidget

object WebViewKind {
    const val FIRST = 0
    const val SECOND = 1
    const val THIRD = 2
}
