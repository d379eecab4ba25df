/*
 * Checks SettingsManager reads against values written with put: the user agent chosen by the PC
 * switch and the custom identifier keys, the per-scheme block list behind the open-app prompt, and
 * the search URL chosen by engine index when no engine URL is stored. Each test relies on
 * Robolectric's fresh application state, so its first assertions see defaults.
 */
package com.zendarel.sharkbrowser.manager

import com.zendarel.sharkbrowser.fragment.UaSettingKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {

    @Test
    fun userAgentFollowsThePcSwitchAndItsIdentifiers() {
        // With nothing stored, the user agent is empty.
        assertEquals("", SettingsManager.getUserAgent())
        SettingsManager.put("curuserAgentPC", true)
        // With the PC switch on and no custom PC string, a desktop Linux agent is returned.
        assertTrue(SettingsManager.getUserAgent().contains("X11; Linux x86_64"))
        SettingsManager.put(UaSettingKeys.uaPcIdentifyKey, "pc-ua")
        assertEquals("pc-ua", SettingsManager.getUserAgent())
        SettingsManager.put(UaSettingKeys.uaMbIdentifyKey, "mobile-ua")
        SettingsManager.put("curuserAgentPC", false)
        // Turning the switch off selects the mobile identifier instead of the PC one.
        assertEquals("mobile-ua", SettingsManager.getUserAgent())
    }

    @Test
    fun aBlockedSchemeIsNoLongerOfferedToOpen() {
        assertTrue(SettingsManager.shouldAskOpenApp("taobao"))
        SettingsManager.blockOpenApp("taobao")
        SettingsManager.blockOpenApp("weixin")
        assertFalse(SettingsManager.shouldAskOpenApp("taobao"))
        assertFalse(SettingsManager.shouldAskOpenApp("weixin"))
        // Blocking matches whole schemes: a prefix of a blocked scheme is still asked about.
        assertTrue(SettingsManager.shouldAskOpenApp("tao"))
    }

    @Test
    fun withNoEngineUrlSearchPagesAreThoseOfTheEngineChosenByIndex() {
        // The default index gives the first engine's search page; index 2 gives a different
        // engine's page.
        assertEquals("https://m.baidu.com/s", SettingsManager.getSearchUrl())
        SettingsManager.put("key_search_engine_index", 2)
        assertEquals("https://wap.sogou.com/web/sl", SettingsManager.getSearchUrl())
    }
}
