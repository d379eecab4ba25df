/*
 * Mutable holder for a book's name, local path and web-novel flag.
 */
package com.zendarel.sharkbrowser.module.novelreader

data class BookData(var isWebNovel: Boolean, var bookname: String, var localPath: String)
