/*
 * Tab fragment base whose subclasses receive the host's notices of UI pause and full-screen
 * changes.
 */
package com.zendarel.sharkbrowser.fragment

import androidx.fragment.app.Fragment

abstract class BaseTabFragment : Fragment() {

    /**
     * 外界通知子类 UI 暂停了
     */
    abstract fun windowPause()

    /**
     * 通知子类是否全屏显示
     */
    abstract fun showFullScreen(fullScreen: Boolean)
}
