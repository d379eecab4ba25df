package com.zendarel.sharkbrowser.activity.browser

import android.Manifest
import android.os.Looper
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowserStartTest {

    @After
    fun dropCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(null)

    @Test
    fun launcherStartShowsHomeThenBrowses() {
        SettingsManager.put("key_privacypolicy", true)
        SettingsManager.put("key_splash_animation_guide", false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
        )
        val controller = Robolectric.buildActivity(BrowserActivity::class.java).setup()
        val activity = controller.get()
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNotNull(activity.mSharkBrowser)
        activity.mSharkBrowser!!.loadUrl("https://example.org/a")
        shadowOf(Looper.getMainLooper()).idle()
        val web = activity.mTabManager.getActiveTab()!!.getKingWeb()!!
        assertEquals("https://example.org/a", shadowOf(web.curWebView).lastLoadedUrl)
    }
}
