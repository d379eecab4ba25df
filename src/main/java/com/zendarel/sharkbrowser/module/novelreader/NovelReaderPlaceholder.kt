/*
 * Declares an empty class with no members or behavior.
 */
package com.zendarel.sharkbrowser.module.novelreader

class NovelReaderPlaceholder
