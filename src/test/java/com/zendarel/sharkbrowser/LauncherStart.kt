/*
 * Brings a BrowserActivity under Robolectric to the state a launcher start reaches, then reaches
 * other screens through its menu. browser must come first: it stores the settings, grants the
 * permissions and sets a new download folder before it builds the activity. fileManager, layout
 * and rows work on that activity's views, and idleUntil advances the main looper in small steps
 * while a condition is still false.
 */
package com.zendarel.sharkbrowser

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.activity.FileManagerActivity
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Environment
import java.io.File
import java.time.Duration

/** The launcher start of BrowserStartTest (agreement accepted, permissions granted), and the menu's way to the file manager. */
object LauncherStart {
    fun browser(): BrowserActivity {
        SettingsManager.put("key_privacypolicy", true)
        SettingsManager.put("key_splash_animation_guide", false)
        SettingsManager.put("key_mobile_download", true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
        )
        // A fresh download folder on the external storage, where the app's file provider reaches.
        val downloads = File(Environment.getExternalStorageDirectory(), "sharkBrowser/DOWNLOAD${System.nanoTime()}").apply { mkdirs() }
        // The nanoTime suffix gives each start its own folder, so files from an earlier start are
        // not seen.
        FileManager.setDownloadFilePath(downloads.path)
        // setup drives the activity through create, start and resume; the five-second idle then
        // runs the work it posted, delayed work included, before the activity is returned.
        val activity = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        return activity
    }

    /** The bottom bar's menu button, then the menu's file-manager item. */
    fun fileManager(browser: BrowserActivity): FileManagerActivity {
        browser.findViewById<View>(R.id.menuBox).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.menuList)
        layout(menu)
        val label = browser.getString(R.string.fileManager)
        // Rows are matched by their menuText label rather than by position, and first throws if no
        // row shows it.
        rows(menu).first { it.findViewById<TextView>(R.id.menuText)?.text == label }.performClick()
        // Robolectric only records a start for a result, so the manager is built from that
        // recorded intent.
        val started = shadowOf(browser).nextStartedActivityForResult.intent
        val manager = Robolectric.buildActivity(FileManagerActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return manager
    }

    fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 4000)
    }

    fun rows(list: RecyclerView): List<View> {
        layout(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Runs the main looper (its clock too) until [done], for at most 30 s. */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}
