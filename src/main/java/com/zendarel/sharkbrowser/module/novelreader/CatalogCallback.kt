/*
 * Receives catalog results: a list, optionally with a completion flag, or an error.
 */
package com.zendarel.sharkbrowser.module.novelreader

import online.bugfly.novelwebparser.data.CatelogData

interface CatalogCallback {

    fun onCatalogLoaded(catalogs: List<CatelogData>)
    fun onCatalogLoaded(catalogs: List<CatelogData>, complete:Boolean)
    fun onCatalogError()
}
