/*
 * Declares a listener interface with two hooks, onStart and onFinish, both abstract.
 */
package com.calsavik.base.callback

interface Callback {
    fun onStart()
    fun onFinish()

}
