/*
 * Installs a process-wide handler for uncaught exceptions and keeps the previous default handler.
 * On a crash it builds a JSON bug report from the package name, app version, Android release,
 * device model and stack traces, and stores it in SettingsManager.bugMessage. It then sets an
 * alarm to reopen BrowserActivity and ends the process. init must run before any crash, because
 * uncaughtException reads the lateinit context.
 */
package com.zendarel.sharkbrowser.crash

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.BugData
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.base.util.GsonHolder
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import kotlin.system.exitProcess

class CrashHandler : Thread.UncaughtExceptionHandler {
    private lateinit var context: Context
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    fun init(context: Context) {
        this.context = context
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Registering this handler replaces the previous default for every thread in the process,
        // which is why that default is saved first.
        Thread.setDefaultUncaughtExceptionHandler(this)
    }


    override fun uncaughtException(thread: Thread, e: Throwable) {
        // handleException returns false only for a null throwable, and then the saved default
        // handler takes over; in every other case the process ends with status 1 unless restartApp
        // has already exited it.
        if (!handleException(context, e) && defaultHandler != null) {
            defaultHandler?.uncaughtException(thread, e)
        } else {
            exitProcess(1)
        }
    }

    private fun handleException(context: Context?, e: Throwable?): Boolean {
        if (e == null) return false

        // The context comes from init; if init was never called, the lateinit property throws
        // before this line runs.
        reportCrash(context!!, e)

        restartApp()

        return true
    }

    private fun restartApp() {
        val alarmManager = SharkApp.instance.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(SharkApp.instance, BrowserActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Request code 0 with FLAG_ONE_SHOT gives an intent that can fire only once.
        val restartIntent =
            PendingIntent.getActivity(SharkApp.instance, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        // 800毫秒后由闹钟重新打开浏览器
        alarmManager[AlarmManager.RTC, System.currentTimeMillis() + 800] = restartIntent

        // The process exits right after the alarm is set, so the browser comes back only through
        // that alarm about 800 ms later.
        System.exit(0)
        System.gc()
    }


    private fun reportCrash(context: Context, e: Throwable) {
        val packageInfo: PackageInfo? =
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
        packageInfo?.let {
            val appVersion: String = packageInfo.versionName
            val androidVersion: String = Build.VERSION.RELEASE.toString()
            val deviceName: String = Build.MODEL

            val writer: Writer = StringWriter()
            val printWriter = PrintWriter(writer)
            e.printStackTrace(printWriter)
            // Each cause in the chain is also printed as its own trace after the full trace of e.
            var cause: Throwable? = e.cause
            while (cause != null) {
                cause.printStackTrace(printWriter)
                cause = cause.cause
            }

            // Closing the PrintWriter flushes everything into the StringWriter before it is read.
            printWriter.close()
            val exceptionDetails = writer.toString()

            val bugData =
                BugData(context.packageName, appVersion, androidVersion, deviceName, exceptionDetails)
            val appDate = GsonHolder.gson!!.toJson(bugData)
            SettingsManager.bugMessage = appDate
        }
    }
}
