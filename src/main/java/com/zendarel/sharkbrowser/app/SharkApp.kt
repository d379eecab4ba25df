package com.zendarel.sharkbrowser.app

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import com.calsavik.base.BaseAppliaction
import com.calsavik.base.GAManager
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.umeng.message.PushAgent
import com.umeng.commonsdk.UMConfigure
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.crash.CrashHandler
import com.zendarel.sharkbrowser.module.download.DownloadManager
import com.zendarel.sharkbrowser.receiver.GlobalEventListener
import com.zendarel.sharkbrowser.receiver.UMmsgHandler
import java.lang.ref.WeakReference

class SharkApp : BaseAppliaction() {

    private var mTracker: Tracker? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(TopActivityTracker)
        // Umeng analytics counts this start under the channel the manifest names.
        val channel = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData?.getString("UMENG_CHANNEL")
        UMConfigure.init(this, null, channel, UMConfigure.DEVICE_TYPE_PHONE, null)
        // No GA id is set (global_tracker.xml leaves ga_trackingId empty); the page takes events on 8900.
        GAManager.init(this, "", 8900)
    }

    /**
     * Start work that waits for the browser screen, which runs it off the main thread through
     * InitRunnable: the crash handler, whose saved report the splash sends on the next start, the
     * receiver of the bookmarks that other devices push, the handlers of push messages and their
     * clicks, and the download engine, once per process.
     */
    fun initDeferred() {
        CrashHandler().init(this)
        GlobalEventListener(this)
        PushAgent.getInstance(this).apply {
            setMessageHandler(UMmsgHandler.UmengMsgHandler)
            setNotificationClickHandler(UMmsgHandler.UmengClickHandler)
        }
        try {
            DownloadManager.initOkDownload(this)
        } catch (e: IllegalArgumentException) {
            // Already set up by an earlier start in this process.
        }
    }

    @Synchronized
    fun getTracker(): Tracker? {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker)
        }
        return mTracker
    }

    // The activity last created or resumed, until it is destroyed.
    private object TopActivityTracker : Application.ActivityLifecycleCallbacks {
        var top: WeakReference<Activity>? = null

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            top = WeakReference(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            top = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (top?.get() === activity) top = null
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    companion object {
        lateinit var instance: SharkApp
            private set

        fun currentActivity(): BaseActivity? = TopActivityTracker.top?.get() as? BaseActivity
    }
}
