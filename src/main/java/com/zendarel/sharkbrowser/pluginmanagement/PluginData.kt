package com.zendarel.sharkbrowser.pluginmanagement

/**
 * A plugin as the plugin list server sends it and as the installed list stores it: its shown
 * name, its icon, and in [effect] the split name it installs.
 */
data class PluginData(val name: String = "", val icon: String = "", val effect: String = "")
