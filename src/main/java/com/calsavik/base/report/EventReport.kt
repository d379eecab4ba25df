package com.calsavik.base.report

import com.calsavik.base.GAManager

/**
 * A user action reported to analytics: the title is the event category, the content its action.
 */
class EventReport {
    private var title = ""
    private var content = ""

    fun setTitle(title: String): EventReport {
        this.title = title
        return this
    }

    fun setContent(content: String): EventReport {
        this.content = content
        return this
    }

    fun report() {
        GAManager.Builder().setCategory(title).setAction(content).submit()
    }
}
