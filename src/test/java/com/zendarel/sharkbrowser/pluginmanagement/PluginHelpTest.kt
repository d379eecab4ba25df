/*
 * Robolectric test of PluginHelp's install bookkeeping, run under the app's base application
 * class. It installs the reader plugin, disables it, installs it again and then uninstalls it.
 * After these steps it checks the installed list, the enabled flag keyed by the plugin's effect,
 * and the per-enum installed lookup.
 */
package com.zendarel.sharkbrowser.pluginmanagement

import com.calsavik.base.BaseAppliaction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseAppliaction::class)
class PluginHelpTest {

    @Test
    fun installListsAndEnablesOnceAndUninstallRemovesAndDisables() {
        // The list check below compares by equality with this instance, built from the enum's
        // model name, an empty string and the model.
        val reader = PluginData(PluginEnum.READER.modelName, "", PluginEnum.READER.model)
        assertFalse(PluginHelp.pluginIsInstalled(PluginEnum.READER))

        PluginHelp.updateInstallPlugin(true, reader)
        PluginHelp.updateInstallPluginEnable(false, reader.effect)
        // A second install does not list it twice but turns it back on.
        PluginHelp.updateInstallPlugin(true, reader)
        // The count must be 1, not 2, so installing again must not add a second entry equal to
        // this one.
        assertEquals(1, PluginHelp.getInstalledPlugins()!!.count { it == reader })
        assertTrue(PluginHelp.pluginIsEnable(reader.effect))
        assertTrue(PluginHelp.pluginIsInstalled(PluginEnum.READER))
        // Installing one plugin still leaves a different enum reported as not installed.
        assertFalse(PluginHelp.pluginIsInstalled(PluginEnum.VIDEOCLIP))

        PluginHelp.updateInstallPlugin(false, reader)
        assertFalse(PluginHelp.pluginIsInstalled(PluginEnum.READER))
        // Uninstalling clears both the listing and the enabled flag.
        assertFalse(PluginHelp.pluginIsEnable(reader.effect))
    }
}
