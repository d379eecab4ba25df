/*
 * Starts the browser against a local stub HTTP server and checks what it does at start and on
 * intents while it runs: a crash report saved by an earlier run, an update offer, pushed
 * addresses, the novel and download shortcuts, text chosen in another app and a script file to
 * import. Before each test the server starts and its address goes into a system property. After
 * each test the crash handler is cleared, a caught background crash is rethrown and the server
 * stops. The tests launch, let the looper run, then act through intents and the dialogs shown.
 */
package com.zendarel.sharkbrowser.activity.browser

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.content.ClipboardManager
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.BookShelfActivity
import com.zendarel.sharkbrowser.activity.FileBrowserActivity
import com.zendarel.sharkbrowser.activity.FileManagerActivity
import com.zendarel.sharkbrowser.dialog.ExceptionDialog
import com.zendarel.sharkbrowser.dialog.ImportJsExtendDialog
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.DownloadDialog
import com.zendarel.sharkbrowser.widget.UpdateDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.json.JSONObject
import server.ReplacementServer
import java.io.File
import java.net.URL
import java.time.Duration

/** Launcher start with the replacement server: what the browser does at start and on intents while it runs. */
@RunWith(RobolectricTestRunner::class)
class BrowserEntryTest {
    /**
     * Written by the handler that launch installs; a non-null value is rethrown after the test, so
     * a background crash fails it.
     */
    private var crash: Throwable? = null
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port, and the address in the property is built from
        // the port actually bound.
        server = ReplacementServer.start(0, File("stubs/server/data"))
        System.setProperty("sharkbrowser.server", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopServer() {
        Thread.setDefaultUncaughtExceptionHandler(null)
        crash?.let { throw it }
        System.clearProperty("sharkbrowser.server")
        server.stop(0)
    }

    private fun launch(intent: Intent? = null): ActivityController<BrowserActivity> {
        SettingsManager.put("key_privacypolicy", true)
        SettingsManager.put("key_splash_animation_guide", false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
        )
        // With a null intent the activity gets the default launch intent; otherwise it starts from
        // the given one.
        val controller = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup()
        idle(5)
        // A crash on a background thread fails the test instead of ending the JVM through the crash handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        return controller
    }

    /**
     * Each step sleeps 50 ms of real time so other threads can progress, then advances the looper
     * 250 ms; idle(5) is 20 steps, which makes one second of real time and five seconds of looper
     * time.
     */
    private fun idle(seconds: Long) = repeat(seconds.toInt() * 4) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }

    @Test
    fun storedCrashIsShownAtTheNextStart() {
        SettingsManager.bugMessage = """{"packageName":"p","appVersion":"7.4.0","androidVersion":"15","deviceName":"d","exceptionDetails":"BoomTrace"}"""
        launch()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<ExceptionDialog>().single()
        assertEquals("BoomTrace", dialog.findViewById<TextView>(R.id.message).text.toString())
        // The stored report is emptied once it is shown, so it comes up at one start only.
        assertEquals("", SettingsManager.bugMessage)
    }

    @Test
    fun aLongStoredCrashScrollsWhileItsButtonsStayOnScreen() {
        val trace = "java.lang.IllegalStateException: Boom\n" +
            (1..25).joinToString("\n") { "\tat com.zendarel.sharkbrowser.module.browser.SharkBrowserImpl.step$it(SharkBrowserImpl.kt:${100 + it})" }
        SettingsManager.bugMessage = JSONObject(mapOf("packageName" to "p", "appVersion" to "7.4.0", "androidVersion" to "15",
            "deviceName" to "d", "exceptionDetails" to trace)).toString()
        val activity = launch().get()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<ExceptionDialog>().single()
        val screen = activity.resources.displayMetrics.heightPixels
        for (id in listOf(R.id.btn_cancel, R.id.fixBug)) {
            val button = dialog.findViewById<Button>(id)
            val at = IntArray(2).also { button.getLocationOnScreen(it) }
            // at[1] is the button's top on screen; top plus height must stay within the display
            // height, and a height of 0 would mean the button was never laid out.
            assertTrue("button $id at ${at[1]}+${button.height} of $screen", button.height > 0 && at[1] + button.height <= screen)
        }
        assertTrue((dialog.findViewById<TextView>(R.id.message).parent as ScrollView).canScrollVertically(1))
        // The second button copies the full trace to the clipboard and closes the dialog.
        dialog.findViewById<Button>(R.id.fixBug).performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(trace, clip.getItemAt(0).text.toString())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun updateOfferShowsAndItsButtonOffersTheDownload() {
        launch()
        val offer = ShadowDialog.getShownDialogs().filterIsInstance<UpdateDialog>().single()
        // The stub reply offers version 7.5.0, so the offer's title names it.
        assertTrue(offer.findViewById<TextView>(R.id.title).text.contains("7.5.0"))
        assertEquals(View.VISIBLE, offer.findViewById<Button>(R.id.btn_cancel).visibility)
        offer.findViewById<Button>(R.id.btn_confirm).performClick()
        assertFalse(offer.isShowing)
        assertTrue(ShadowDialog.getLatestDialog() is DownloadDialog)
        // Fetched straight from the stub server, this shows that the download address for 7.5.0
        // answers with content.
        val apk = URL("http://127.0.0.1:${server.address.port}/api.app-update.example/download/sharkbrowser-7.5.0.apk").readText()
        assertTrue(apk.isNotEmpty())
    }

    @Test
    fun intentsWhileRunningOpenThePageOrTheWidgetsScreens() {
        val controller = launch()
        val activity = controller.get()
        controller.newIntent(Intent().putExtra("URL", "javascript:alert(1)"))
        // The javascript: address must not open; ?.isHome gives null when no tab is active and
        // null != false is true, so the check passes for the home page or for no tab.
        assertTrue(activity.mTabManager.getActiveTab()?.isHome != false)

        controller.newIntent(Intent().putExtra("URL", "https://example.org/pushed"))
        idle(1)
        val tab = activity.mTabManager.getActiveTab()!!
        assertFalse(tab.isHome)
        assertEquals("https://example.org/pushed", shadowOf(tab.getKingWeb()!!.curWebView).lastLoadedUrl)

        controller.newIntent(Intent().setData(Uri.parse(BrowserActivity.TYPE_NOVEL)))
        assertEquals(BookShelfActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        controller.newIntent(Intent().setData(Uri.parse(BrowserActivity.TYPE_DOWNLOAD)))
        assertEquals(FileManagerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun textSelectedInAnotherAppIsSearchedWhileTheBrowserRuns() {
        val controller = launch()
        val tabs = controller.get().mTabManager
        // Sends the text as ACTION_PROCESS_TEXT to the running activity and returns the address
        // the active tab loaded last, or null when no tab is active.
        fun select(text: String): String? {
            controller.newIntent(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text))
            idle(1)
            return tabs.getActiveTab()?.let { shadowOf(it.getKingWeb()!!.curWebView).lastLoadedUrl }
        }
        val search = "https://m.baidu.com/s?from=${SettingsManager.getBaiduKey()}&word="
        // The text is form-encoded after the search address: & becomes %26, the space becomes +
        // and # becomes %23; in the next call the single character becomes its three UTF-8 bytes
        // %E7%8C%AB.
        assertEquals(search + "R%26D+%232", select("R&D #2"))
        assertEquals(search + "%E7%8C%AB", select("猫"))
        // Empty text opens no tab.
        val count = tabs.tabController.browserTabs.size
        select("")
        assertEquals(count, tabs.tabController.browserTabs.size)
    }

    @Test
    fun aJsFileFromAnotherAppOffersItsImport() {
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.other.files/docs/ext.js"), "application/javascript")
        val packages = RuntimeEnvironment.getApplication().packageManager
        // The manifest's filters must send a .js file of this type to BrowserActivity alone and a
        // PDF to FileBrowserActivity; single throws if more than one activity answers.
        assertEquals(BrowserActivity::class.java.name, packages.queryIntentActivities(view, 0).single().activityInfo.name)
        val pdf = Intent(view).setDataAndType(Uri.parse("content://com.other.files/docs/a.pdf"), "application/pdf")
        assertEquals(FileBrowserActivity::class.java.name, packages.queryIntentActivities(pdf, 0).single().activityInfo.name)
        val controller = launch(view)
        // The import dialog names the file by the last segment of its address.
        assertEquals("ext.js", ShadowDialog.getShownDialogs().filterIsInstance<ImportJsExtendDialog>().single().findViewById<TextView>(R.id.importJsFileName).text)

        // While the browser runs, the next one is offered too.
        controller.newIntent(Intent(view).setDataAndType(Uri.parse("file:///sdcard/Download/more.js"), "text/javascript"))
        idle(1)
        // Two import dialogs are shown by now, so the latest one is checked for the second file's
        // name.
        assertEquals("more.js", (ShadowDialog.getLatestDialog() as ImportJsExtendDialog).findViewById<TextView>(R.id.importJsFileName).text)
    }
}
