/*
 * Declares a single argument-less refresh operation for implementers to provide.
 */
package com.zendarel.sharkbrowser.api

interface Refreshable {
    fun refresh()
}
