package com.zendarel.sharkbrowser.module.novelreader

import android.app.Activity
import android.content.pm.ActivityInfo
import android.provider.Settings
import androidx.fragment.app.Fragment
import com.calsavik.base.util.GsonHolder
import com.zendarel.sharkbrowser.api.AppApi
import com.zendarel.sharkbrowser.data.SyncNovelData
import com.zendarel.sharkbrowser.db.bean.WebNovelBean
import com.zendarel.sharkbrowser.ext.hashString
import com.zendarel.sharkbrowser.manager.SettingKeys
import com.zendarel.sharkbrowser.manager.SettingsManager
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

/** The reader's stored choices: auto-read speed, screen-off choice, and the screen set-up it changes. */
object NovelHelp {

    /** The auto-read speed step the speed dialog saved, 0 for the slowest. */
    fun getAutoModeSpeed(): Int = SettingsManager.getValue("key_novel_auto_read_speed", 0)

    /** The chapter an open reader was last on; empty once the reader was closed. */
    fun getLastChapterUrl(): String = SettingsManager.getValue("key_novel_last_chapter_url", "")

    fun setLastChapterUrl(url: String) = SettingsManager.put("key_novel_last_chapter_url", url)

    /** The tag of the screen-off option chosen in the reader settings. */
    fun getSelectScreenDormancySetting(): String = SettingsManager.getValue(SettingKeys.KEY_NOVEL_SCREEN_DORMANCY, "")

    fun setSelectScreenDormancySetting(tag: String) = SettingsManager.put(SettingKeys.KEY_NOVEL_SCREEN_DORMANCY, tag)

    /** Gives the system back the screen-off timeout saved before the reader changed it, where settings may be written. */
    fun restDormantTime(fragment: Fragment) {
        val context = fragment.context ?: return
        val saved: Int = SettingsManager.getValue(SettingKeys.KEY_SAVE_SYSTEM_SCREEN_DORMANCY, 0)
        if (saved > 0 && Settings.System.canWrite(context)) {
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, saved)
        }
    }

    fun setLandScapeMode(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    /**
     * Sends changed shelf books to the cloud shelf of the signed-in user, signed the way the shelf
     * download is (unionId, time in seconds); without a user nothing is sent.
     */
    fun synchronousNovelData(list: List<WebNovelBean>) {
        val user = SettingsManager.userData ?: return
        val time = System.currentTimeMillis() / 1_000
        val key = (user.unionId + "&" + time + "&YOUR_SIGN_SECRET").hashString(false)
        val data = list.map { SyncNovelData(it.bookId ?: "", it.bookName ?: "", it.chapterUrl ?: "", it.updateTime, it.state ?: "") }
        // The shelf goes up as {"nslist":[…]}, the form the shelf download reads back.
        val body = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), GsonHolder.gson?.toJson(mapOf("nslist" to data)) ?: "{\"nslist\":[]}")
        AppApi.synNovelData(key, time.toString(), user.unionId, body)
    }
}
