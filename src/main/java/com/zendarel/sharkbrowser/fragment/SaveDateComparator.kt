/*
 * Sorts in the same ascending saveDate order as SaveDateAscComparator; casting throws for elements
 * that are not BookmarkBean.
 */
package com.zendarel.sharkbrowser.fragment

import com.zendarel.sharkbrowser.db.bean.BookmarkBean

private class SaveDateComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as BookmarkBean).saveDate.toLong(), (o2 as BookmarkBean).saveDate.toLong())
}
