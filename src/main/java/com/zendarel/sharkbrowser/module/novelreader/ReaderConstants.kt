/*
 * Four brace-wrapped marker strings, all const, so they are inlined at use sites.
 */
package com.zendarel.sharkbrowser.module.novelreader

object ReaderConstants {
    const val SEPARATOR = "{#}"
    const val SEPARATOR_PATH = "{#/#}"
    const val SEPARATOR_ITEM = "{#_#}"
    const val SEPARATOR_PAGE = "{#_##/#}"
}
