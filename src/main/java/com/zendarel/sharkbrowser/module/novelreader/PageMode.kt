package com.zendarel.sharkbrowser.module.novelreader

/** How the reader moves between pages; the ordinal is what the settings store. */
enum class PageMode {
    UPDOWN,
    HORIZONTAL
}
