/*
 * Runnable that, when run, makes the home page's bookmark adapter redraw its list, and does
 * nothing while that adapter is null.
 */
package com.zendarel.sharkbrowser.widget.browser

import kotlin.jvm.internal.Ref

internal class BrowserHomeBookmarkRefresher(
    private val id: Ref.LongRef,
    private val extras: Ref.ObjectRef<*>,
    private val name: Ref.ObjectRef<*>,
    private val browserHome: BrowserHome
) : Runnable {

    override fun run() {
        browserHome.mBookmarkAdapter?.notifyDataSetChanged()
    }
}
