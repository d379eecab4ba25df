/*
 * Keeps an ordered list of visited pages, mixing web views, home pages and tabs, with index
 * marking the current entry. add appends and moves index to the end, select moves it to a view or
 * past a home page, and getPrevious and getNext return a neighbour without moving it. Web views
 * are destroyed as their entries leave the list.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.view.View
import com.zendarel.sharkbrowser.module.browser.BrowserTab
import com.zendarel.sharkbrowser.module.home.BrowserHomePage

/**
 * 导航记录
 */
class NavigationHistory {
    private val history = ArrayList<Any>()
    private var index = 0
    // 创建时的下标
    val initialIndex = index

    fun hasPrevious(): Boolean {
        return index > 0
    }

    fun hasNext(): Boolean {
        return index < history.size - 1
    }

    val current: Any?
        get() = if (index in 0 until history.size) {
            history[index]
        } else null

    val histroy: List<Any>
        get() = history

    fun getNext(): Any? {
        if (hasNext()) {
            val next = history[index + 1]
            if (next is BrowserTab) {
                if (next.isDestoryed) {//若之前打开的标签已关闭，则不返回
                    return null
                }
            }
            return next
        }
        return null
    }

    fun getPrevious(): Any? {
        if (hasPrevious()) {
            val previous = history[index - 1]
            if (previous is BrowserTab) {
                // The closed tab is dropped and index moves down with the list: [A, closedTab, C]
                // at index 2 becomes [A, C] at index 1, and null is returned.
                if (previous.isDestoryed) {
                    // 若当前标签已关闭，则直接移除
                    remove(previous)
                    index -= 1
                    return null
                }
            }
            return previous
        }
        return null
    }

    fun clear() {
        if (history.isEmpty()) {
            return
        }

        // Each call removes only the last entry, destroying it when it is a web view; index is not
        // changed.
        val webView = history[history.lastIndex]
        if (webView is SharkWebView) {
            webView.destroy()
        }
        history.removeAt(history.lastIndex)
    }

    fun remove(node: Any) {
        val removeNode = history.firstOrNull { it == node }
        removeNode?.let {
            if (it is SharkWebView) {
                it.pauseTimers()
                it.destroy()
            }
            history.remove(it)
        }
    }

    fun select(view: View, skipHome: Boolean = false, backward: Boolean = true) {
        var pageIndex = 0
        // With skipHome, index moves by one only to step over a neighbouring home page: going back
        // from W in [Home, W] lowers index by 1.
        if (skipHome) {
            pageIndex = history.indexOfFirst { it == view }
            if (pageIndex == -1) {
                return
            }
            when {
                !backward && pageIndex < history.size - 1 && history[pageIndex + 1] is BrowserHomePage -> index += 1
                backward && pageIndex > 0 -> {
                    pageIndex -= 1
                    if (history[pageIndex] is BrowserHomePage) {
                        index -= 1
                    }
                }
            }
        } else {
            pageIndex = history.indexOfFirst { it == view }
            if (pageIndex == -1) {
                return
            }
            index = pageIndex

        }
    }

    fun <T> add(o: T) {
        when (o) {
            is SharkWebView -> {
                history.add(o)
                index = history.size - 1
            }

            is BrowserHomePage -> {
                // A home page right after another home page is not added, and index stays where it
                // was.
                if (history.isEmpty() || history.last() !is BrowserHomePage) {
                    history.add(o)
                    index = history.size - 1
                }
            }

            is BrowserTab -> {
                history.add(o)
                index = history.size - 1
            }

            else -> {

            }
        }
    }

    fun removeAfterCurrent(callBackParam: (SharkWebView) -> Unit) {
        // Walks from the end down to just past the current entry; the loop variable shadows the
        // field. An entry that is neither a home page nor a SharkWebView ends the call, leaving it
        // and all earlier entries in place.
        for (index in history.size - 1 downTo index + 1) {
            val node = history[index]
            if (node !is BrowserHomePage) {
                val view = node as? SharkWebView ?: return
                view.let {
                    it.pauseTimers()
                    it.destroy()
                    callBackParam(it)
                }
            }
            history.remove(node)
        }
    }
}
