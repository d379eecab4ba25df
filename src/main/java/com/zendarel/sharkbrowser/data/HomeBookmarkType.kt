package com.zendarel.sharkbrowser.data

/** Kinds of home tile besides plain sites; the name goes into HomeBookmarkBean.type. */
enum class HomeBookmarkType {
    Folder,
    NovelBookmark
}
