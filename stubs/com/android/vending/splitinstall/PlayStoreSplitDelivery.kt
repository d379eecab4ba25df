// Stand-in for the Play Store's split delivery, the service that Play Core's split install asks and
// that is not on this device. It completes the install of a dynamic module whose entry class the
// build holds (reporting the session's states to the listeners) and keeps the installed modules in
// the app's preferences; any other module fails with MODULE_UNAVAILABLE.
package com.android.vending.splitinstall

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.play.core.common.IntentSenderForResultStarter
import com.google.android.play.core.splitinstall.SplitInstallException
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.google.android.play.core.tasks.Task
import com.google.android.play.core.tasks.Tasks
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

object PlayStoreSplitDelivery {
    /** The entry class of each module; a module installs only when the build holds it. */
    private val entryClasses = mapOf(
        "PluginAdblock" to "com.pl.adblocker.AdBlockerProxy",
        "PluginJieBa" to "com.jieba_android.JIeBaProxy",
        "PluginReader" to "com.zendarel.sharkbrowser.novelreader.ReaderLauncher",
        "PluginVideoClip" to "com.calsavik.videoclip.VideoClipLauncher",
        "PluginVoiceSynthesis" to "com.zendarel.sharkbrowser.voicesynthesis.NonBlockSyntherizer",
        "PluginIJKPlayer" to "tv.danmaku.ijk.media.player.IjkMediaPlayer"
    )
    private const val KEY_INSTALLED = "installed_modules"
    private val listeners = CopyOnWriteArrayList<SplitInstallStateUpdatedListener>()
    private var lastSession = 0

    @JvmStatic
    fun create(context: Context): SplitInstallManager = Manager(context.applicationContext)

    /** Whether [module] is installed: a module's own code asks this before it runs. */
    @JvmStatic
    fun isInstalled(module: String): Boolean {
        val app = runCatching { Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context }
        return app.getOrNull()?.let { installed(it).contains(module) } ?: false
    }

    private fun installed(context: Context): Set<String> =
        context.getSharedPreferences("play_store_splits", Context.MODE_PRIVATE).getStringSet(KEY_INSTALLED, emptySet())!!

    private fun store(context: Context, modules: Set<String>) =
        context.getSharedPreferences("play_store_splits", Context.MODE_PRIVATE).edit().putStringSet(KEY_INSTALLED, modules).apply()

    @Suppress("UNCHECKED_CAST")
    private fun done(): Task<Void> = Tasks.a<Void?>(null) as Task<Void>

    private class Manager(private val context: Context) : SplitInstallManager {
        private val main = Handler(Looper.getMainLooper())

        override fun registerListener(listener: SplitInstallStateUpdatedListener) { listeners += listener }
        override fun unregisterListener(listener: SplitInstallStateUpdatedListener) { listeners -= listener }
        override fun a(listener: SplitInstallStateUpdatedListener) = registerListener(listener)
        override fun b(listener: SplitInstallStateUpdatedListener) = unregisterListener(listener)

        override fun startInstall(request: SplitInstallRequest): Task<Int> {
            val modules = request.moduleNames
            val present = modules.all { module ->
                entryClasses[module]?.let { runCatching { Class.forName(it, false, context.classLoader) }.isSuccess } == true
            }
            if (modules.isEmpty() || !present) return Tasks.b(SplitInstallException(SplitInstallErrorCode.MODULE_UNAVAILABLE))
            val session = ++lastSession
            val size = 4096L
            // Unlike Play's delivery, every state from PENDING to INSTALLED is reported back to
            // back in one main-thread task, with a fixed size of 4096 bytes.
            main.post {
                report(session, SplitInstallSessionStatus.PENDING, 0, size, modules)
                report(session, SplitInstallSessionStatus.DOWNLOADING, size / 2, size, modules)
                report(session, SplitInstallSessionStatus.DOWNLOADED, size, size, modules)
                report(session, SplitInstallSessionStatus.INSTALLING, size, size, modules)
                store(context, installed(context) + modules)
                report(session, SplitInstallSessionStatus.INSTALLED, size, size, modules)
            }
            return Tasks.a(session)
        }

        private fun report(session: Int, status: Int, bytes: Long, size: Long, modules: List<String>) {
            val state = SplitInstallSessionState.create(session, status, 0, bytes, size, modules, emptyList())
            listeners.forEach { it.onStateUpdate(state) }
        }

        override fun deferredUninstall(modules: List<String>): Task<Void> {
            store(context, installed(context) - modules.toSet())
            return done()
        }

        // This does nothing and succeeds, whereas Play Core schedules the modules for a background
        // install.
        override fun deferredInstall(modules: List<String>): Task<Void> = done()
        override fun getInstalledModules(): Set<String> = installed(context)
        // This does nothing and succeeds, whereas Play Core cancels the given session.
        override fun cancelInstall(sessionId: Int): Task<Void> = done()
        // This always fails with SESSION_NOT_FOUND, even for a session the stub has just started.
        // Play Core returns the state of a known session.
        override fun getSessionState(sessionId: Int): Task<SplitInstallSessionState> =
            Tasks.b(SplitInstallException(SplitInstallErrorCode.SESSION_NOT_FOUND))
        // This is always empty, whereas Play Core lists the app's sessions.
        override fun getSessionStates(): Task<List<SplitInstallSessionState>> = Tasks.a(emptyList())
        override fun startConfirmationDialogForResult(state: SplitInstallSessionState, activity: Activity, requestCode: Int) = false
        override fun startConfirmationDialogForResult(state: SplitInstallSessionState, starter: IntentSenderForResultStarter, requestCode: Int) = false
        override fun deferredLanguageInstall(languages: List<Locale>): Task<Void> = done()
        override fun deferredLanguageUninstall(languages: List<Locale>): Task<Void> = done()
        override fun getInstalledLanguages(): Set<String> = emptySet()
    }
}
