package com.zendarel.sharkbrowser.module.novelreader

/** A catalogue parser; its name is the book's name once parsed. */
interface CategoryParse {
    fun getName(): String
}
