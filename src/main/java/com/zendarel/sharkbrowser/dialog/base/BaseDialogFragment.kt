/*
 * Subclasses give a style resource and a layout id; onCreate applies the style with no title bar,
 * onCreateView inflates the layout, and onViewCreated then calls the subclass's parameterless
 * hook.
 */
package com.zendarel.sharkbrowser.dialog.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StyleRes
import androidx.fragment.app.DialogFragment

abstract class BaseDialogFragment(@StyleRes private val theme: Int) : DialogFragment() {

    abstract fun onSetLayout(): Int

    // Runs once the layout is inflated, so views can be looked up here.
    abstract fun onViewCreated()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle takes effect only before the dialog is created, hence its place in onCreate.
        setStyle(STYLE_NO_TITLE, theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(onSetLayout(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated()
    }
}
