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
        val reader = PluginData(PluginEnum.READER.modelName, "", PluginEnum.READER.model)
        assertEquals(emptyList<PluginData>(), PluginHelp.getInstalledPlugins())

        PluginHelp.updateInstallPlugin(true, reader)
        PluginHelp.updateInstallPluginEnable(false, reader.effect)
        // A second install does not list it twice but turns it back on.
        PluginHelp.updateInstallPlugin(true, reader)
        assertEquals(listOf(reader), PluginHelp.getInstalledPlugins())
        assertTrue(PluginHelp.pluginIsEnable(reader.effect))
        assertTrue(PluginHelp.pluginIsInstalled(PluginEnum.READER))
        assertFalse(PluginHelp.pluginIsInstalled(PluginEnum.JIEBA))

        PluginHelp.updateInstallPlugin(false, reader)
        assertEquals(emptyList<PluginData>(), PluginHelp.getInstalledPlugins())
        assertFalse(PluginHelp.pluginIsEnable(reader.effect))
    }
}
