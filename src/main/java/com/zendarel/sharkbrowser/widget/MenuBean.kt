package com.zendarel.sharkbrowser.widget

/** One entry of the home menu grid: icon, text resource, and its enabled / red-dot / checked state. */
class MenuBean(val drawableResId: Int, val text: Int, var enable: Boolean, var notify: Boolean, var checked: Boolean)
