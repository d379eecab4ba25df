/*
 * Decodes a resource URL in a background block and adds it to the web state's loaded-resource list
 * only if it is not already there. It then fires the decoded and loaded hooks, whether or not the
 * URL was new.
 */
package com.zendarel.sharkbrowser.module.webwidget

import java.net.URLDecoder
import org.jetbrains.anko.AnkoAsyncContext

class LoadResourceTask constructor(private val wc: KingWeb.KingWC, private val url: String): (AnkoAsyncContext<KingWeb.KingWC>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<KingWeb.KingWC>) {
        // Escape literal '%' so decode() does not fail on them
        URLDecoder.decode(url.replace(Regex("%(?![0-9a-fA-F]{2})"), "%25"), "utf-8")?.let {
            if (!KingWeb.getWebState(wc.web).loadedResource.contains(it)) {
                KingWeb.getWebState(wc.web).loadedResource.add(it)
            }
            KingWeb.onResourceDecoded(wc.web, it)
            KingWeb.onResourceLoaded(wc.web, it)
        }
    }
}
