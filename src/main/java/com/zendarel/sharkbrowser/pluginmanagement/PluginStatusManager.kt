package com.zendarel.sharkbrowser.pluginmanagement

/**
 * Whether a plugin is in the installed list, by its split name.
 */
object PluginStatusManager {

    fun isPluginInstalled(model: String) = PluginHelp.getInstalledPlugins()?.any { it.effect == model } ?: false
}
