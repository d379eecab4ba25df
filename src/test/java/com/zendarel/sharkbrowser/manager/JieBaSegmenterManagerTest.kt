package com.zendarel.sharkbrowser.manager

import com.calsavik.base.BaseAppliaction
import com.zendarel.sharkbrowser.pluginmanagement.PluginData
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseAppliaction::class)
class JieBaSegmenterManagerTest {

    @Test
    fun installedPluginWithoutItsProxyClassLeavesSegmentingOff() {
        PluginHelp.updateInstallPlugin(true, PluginData(PluginEnum.JIEBA.modelName, "", PluginEnum.JIEBA.model))

        JieBaSegmenterManager.init(RuntimeEnvironment.getApplication())

        assertNull(JieBaSegmenterManager.getDividedString("今天天气很好"))
    }
}
