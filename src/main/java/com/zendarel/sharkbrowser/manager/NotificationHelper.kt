/*
 * Posts the app's notifications on one channel, keeps that channel in place, reports whether
 * notifications are allowed, plays an optional sound and opens the system notification settings.
 * showNotification makes sure the channel exists on Android O and later, builds and posts the
 * notification, and routes its tap through createContentIntent. The NotificationManager and
 * MediaPlayer are shared through weak references that are refilled when cleared. Both the init
 * block and the public methods read SharkApp.instance, so it must be set before first use.
 * createChannels wipes all of the app's channels before recreating this one.
 */
package com.zendarel.sharkbrowser.manager

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.FileManagerActivity
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.calsavik.ext.logTagged

import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Method

object NotificationHelper {
    var logTag = "NfManager"

    /**
     * Held weakly, so each caller checks get() and, when it is null, looks the service up again
     * and stores it back.
     */
    var notificationManagerRef: WeakReference<NotificationManager?>
    var mediaPlayerRef: WeakReference<MediaPlayer?>
    /**
     * Strong reference to the player last used by playNotificationSound, which keeps it from being
     * collected while it plays.
     */
    private var mediaPlayerHolder: MediaPlayer? = null

    /**
     * channelId names the channel, the builder target, the settings extra and the enabled check,
     * and channelName is also the notify tag, so changing either affects all of them.
     */
    var channelId = "zjzysharkbrowser"
    var channelName = "鲨鱼浏览器"


    init {
        // Runs on first use of the object and throws if SharkApp.instance is not set yet at that
        // point.
        val context = SharkApp.instance
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManagerRef = WeakReference(manager)
        // This player is only held weakly and may be collected before use; playNotificationSound
        // creates a new one in that case.
        val player = MediaPlayer()
        mediaPlayerRef = WeakReference(player)
    }

    /**
     * 显示普通通知
     */
    fun showNotification(
        title: String,
        content: String,
        type: Int,
        requestId: Long,
        id: Int?,
    ) {
        val context = SharkApp.instance
        val notificationManager =
            notificationManagerRef.get() ?: (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).also { notificationManagerRef = WeakReference(it) }
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                var mChannel: NotificationChannel? = try {
                    notificationManager.getNotificationChannel(channelId)
                }catch (e: Exception) {
                    null
                }
                if (mChannel == null) {
                    // Created with IMPORTANCE_MAX here but IMPORTANCE_HIGH in createChannels, so
                    // the importance depends on which path creates the channel first.
                    mChannel = NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_MAX
                    )
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
                }
                // Vibration and a cleared sound are applied on every call, to a new or a fetched
                // channel, before it is submitted again.
                mChannel.enableVibration(true)
                mChannel.setSound(null, null)
                mChannel.vibrationPattern = longArrayOf(100, 100, 100, 100)
                notificationManager.createNotificationChannel(mChannel)
            }
            var builder: NotificationCompat.Builder
            // A null id falls back to 1, which createContentIntent routes to the file manager; the
            // id is also the PendingIntent request code.
            val notificationId = id ?: 1
            builder = NotificationCompat.Builder(context, channelId)
            builder.setContentTitle(title)

            if (content.isNotEmpty()){
                builder.setContentText(content)
                builder.setTicker(content)
            }
            builder.setShowWhen(true)
            builder.setContentIntent(createContentIntent(context, requestId, notificationId))
            builder.setWhen(System.currentTimeMillis())
            builder.priority = NotificationCompat.PRIORITY_HIGH
            builder.setChannelId(channelId)
            builder.setAutoCancel(true)
            // Alternating off and on durations in milliseconds: wait 100, vibrate 500, wait 500,
            // vibrate 100.
            val vibrates = longArrayOf(100, 500, 500, 100)
            builder.setVibrate(vibrates)

            builder.setSmallIcon(R.mipmap.icon)
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
            val notification = builder.build()
            // Assigning replaces all flags that build() set, leaving the notification ongoing yet
            // still dismissed when tapped.
            notification.flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_AUTO_CANCEL

            // Tag plus id identify the notification, so posting again with the same pair replaces
            // it and cancelling needs both.
            notificationManager.notify(channelName, notificationId, notification)
            // With -1, playNotificationSound returns at once, so no sound is played here.
            playNotificationSound(context, -1)
        }
    }

    /**
     * 创建通知渠道
     */
    fun createChannels() {
        val context = SharkApp.instance
        val notificationManager =
            notificationManagerRef.get() ?: (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).also { notificationManagerRef = WeakReference(it) }
        if (notificationManager != null) {
            // All of the app's channels are deleted first, so the lookup below normally finds none
            // and the channel is rebuilt with these settings.
            deleteChannels(notificationManager)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                var mChannel: NotificationChannel? = try {
                    notificationManager.getNotificationChannel(channelId)
                }catch (e: Exception) {
                    null
                }
                if (mChannel == null) {
                    mChannel = NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH
                    )
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
                    mChannel.enableVibration(true)
                    mChannel.setSound(null, null)
                    mChannel.vibrationPattern = longArrayOf(100, 100, 100, 100)
                    notificationManager.createNotificationChannel(mChannel)
                }
            }
        }
    }

    /**
     * 是否允许App通知
     */
    fun isNotificationEnabled(context: Context): Boolean {
        // On O and later, enabled means the app-wide switch is on, channelId is non-empty, the
        // channel exists and its importance is not IMPORTANCE_NONE; a channel not yet created
        // gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            return if (!notificationManagerCompat.areNotificationsEnabled() || TextUtils.isEmpty(
                    channelId
                )
            ) {
                false
            } else {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val mChannel = notificationManager.getNotificationChannel(channelId)
                mChannel != null && mChannel.importance != NotificationManager.IMPORTANCE_NONE
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Between KitKat and O there are no channels, so only the app-wide switch is checked.
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            return notificationManagerCompat.areNotificationsEnabled()
        } else {
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val applicationInfo = context.applicationInfo
            val pkg = context.applicationContext.packageName
            val uid = applicationInfo.uid
            try {
                // Below KitKat, the OP_POST_NOTIFICATION field and checkOpNoThrow are reached by
                // reflection and asked about this uid and package. Only MODE_ALLOWED counts as
                // enabled, and any reflection failure falls through to false.
                val appOpsClass = Class.forName(AppOpsManager::class.java.name)
                val checkOpNoThrowMethod: Method = appOpsClass.getMethod(
                    "checkOpNoThrow",
                    Int::class.java,
                    Int::class.java,
                    String::class.java
                )
                val opPostNotificationValue: Field = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION")
                val value: Int = opPostNotificationValue.get(Int::class.java) as Int
                val cast : Int = checkOpNoThrowMethod.invoke(
                    appOpsManager,
                    value,
                    uid,
                    pkg
                ) as Int
                val invoke = cast
                return invoke == AppOpsManager.MODE_ALLOWED
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }
    }

    /**
     * 播放通知音
     */
    fun playNotificationSound(context: Context, resId: Int) {
        if (resId == -1) return
        // The URI is built with a fixed package name, so the resource id must belong to that
        // package.
        val uri = Uri.parse("android.resource://com.zendarel.sharkbrowser/$resId")
        val mediaPlayer = mediaPlayerRef.get() ?: MediaPlayer().also { mediaPlayerRef = WeakReference(it) }
        mediaPlayerHolder = mediaPlayer
        try {
            // reset puts a reused player back into the idle state that setDataSource requires.
            mediaPlayer?.reset()
            mediaPlayer?.setDataSource(context, uri)

            val audioManager =
                context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // With the notification stream muted, the source is set but the player is never
            // prepared or started.
            if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mediaPlayer?.setAudioAttributes(
                        AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                            .build()
                    )
                } else {
                    mediaPlayer?.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
                }
                mediaPlayer?.isLooping = false
                mediaPlayer?.prepare()
                mediaPlayer?.start()
            }
        } catch (e: Exception) {
            // Failures anywhere from reset to start are only logged, and nothing plays.
            logTagged(logTag, "notification play error")
        }
    }

    /**
     * 暂停播放通知音
     */
    fun stopNotificationSound() {
        try {
            var mediaPlayer = mediaPlayerRef.get()
            mediaPlayer?.stop()
        } catch (e: Exception) {
            logTagged(logTag, "cancel play error")
        }
    }

    /**
     * 删除所有通知渠道
     */
    fun deleteChannels(notificationManager: NotificationManager): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true
        }
        // A null or empty list counts as success; otherwise deletion stops at the first failure,
        // leaving later channels in place, and returns false.
        val channels = notificationManager.notificationChannels ?: return true

        if (channels.isEmpty()) {
            return true
        }
        for (channel in channels) {
            try {
                notificationManager.deleteNotificationChannel(channel.id)
            } catch (e: Throwable) {
                logTagged(logTag, "Delete notification channel error! $e")
                return false
            }
        }
        return true
    }

    /**
     * 点击通知的跳转处理
     */
    private fun createContentIntent(context: Context, requestId: Long, id: Int): PendingIntent {
        val intent: Intent =
            if (id == 1001) {
                Intent(context, BrowserActivity::class.java)
            } else {
                Intent(context, FileManagerActivity::class.java)
                    .putExtra("key_page_select", 1)
            }
        // With the id as request code, different ids get separate PendingIntents, and
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing one with the same id.
        return PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * 跳转通知设置页
     */
    fun openNotificationSettings(context: Context) {
        val intent = Intent()
        // O and later open the app's notification page for channelId, Lollipop to N use the
        // app_package and app_uid extras, and older versions open the app details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
        } else {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", context.packageName, null)
        }
        // Required for starting an activity from a context that is not an Activity, such as the
        // application context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }
}
