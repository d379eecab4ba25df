package com.zendarel.sharkbrowser.fragment

import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.ext.showToast

/** Posted when moving files into or out of the private space failed: tells the user. */
class PrivateSpaceFailure(private val callback: DownloadOperateCallback) : Runnable {
    override fun run() {
        SharkApp.instance.showToast("移动失败")
    }
}
