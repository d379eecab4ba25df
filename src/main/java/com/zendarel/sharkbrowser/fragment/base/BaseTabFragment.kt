/*
 * Abstract base for browser tab fragments; subclasses implement full-screen toggling and window
 * pausing.
 */
package com.zendarel.sharkbrowser.fragment.base

import androidx.fragment.app.Fragment

abstract class BaseTabFragment : Fragment() {

    abstract fun showFullScreen(fullScreen: Boolean)

    abstract fun windowPause()

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
