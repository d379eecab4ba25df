/*
 * View is an abstract class, so screens must implement showUpdate but may skip the no-update and
 * error hooks.
 */
package com.zendarel.sharkbrowser.presenter

class CheckUpdateContract {
    interface Presenter {
        fun checkUpdate()
    }

    abstract class View {
        open fun onNoUpdate() {}

        abstract fun showUpdate(forceUpdate: Boolean, versionName: String, packageUrl: String, content: String)

        open fun onError(status: String, msg: String) {}
    }
}
