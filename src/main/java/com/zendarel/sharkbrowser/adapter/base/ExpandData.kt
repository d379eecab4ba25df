package com.zendarel.sharkbrowser.adapter.base

/** One group of an expandable list with its children. */
class ExpandData(val group: Any?, val children: List<Any?>)
