/*
 * Keeps the novel reader's display settings and one-time flags in Android SharedPreferences. Each
 * public getter or setter passes a key to a private typed helper; every helper opens the store
 * through getPrefs. Setters save with apply, so the change is in memory at once and written to
 * disk in the background. Getters pass a per-setting default. If a read throws, for example
 * because the key holds a value of another type, the exception is printed and the helper's own
 * zero value is returned.
 */
package net.telsario.novelreader.prefs

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import net.telsario.novelreader.util.DisplayUtils

object ReaderPrefs {

    private val PREF_NAME = "novelReader"

    private val KEY_CHAPTER_SIZE = "chapterSize"
    private val KEY_CONTENT_SIZE = "contentSize"

    private val KEY_TOOL_SIZE = "toolSize"

    private val KEY_READER_THEME = "readerTheme"

    private val KEY_NIGHT_MODE = "nightMode"

    /**
     * The key strings are what the flags are stored under. Renaming one leaves the old entry
     * unread, so every user sees that flag as true again.
     */
    private val KEY_FIRST_TO_BOOK_READER = "isFirstToBookReaderv2.3"

    private val KEY_FIRST_USER_COVER_MODE = "isFirstUserCoverModev2.3"

    private val KEY_LINE_SPACING = "key_last_set_linespacing"

    private val DEFAULT_CHAPTER_SIZE = 14f
    private val DEFAULT_CONTENT_SIZE = 18f
    private val DEFAULT_TOOL_SIZE = 13f

    private fun getPrefs(context: Context, spName: String): SharedPreferences {
        // An empty spName falls back to PREF_NAME. MODE_PRIVATE keeps the file private to this
        // app.
        return context.getSharedPreferences(if (TextUtils.isEmpty(spName)) PREF_NAME else spName, Context.MODE_PRIVATE)
    }

    /**
     * Removes every key in the named file. An empty spName clears the default PREF_NAME file.
     */
    fun clearPrefs(context: Context, spName: String) {
        val editor = getPrefs(context, spName).edit()
        editor.clear()
        editor.apply()
    }

    private fun putString(context: Context, spName: String, key: String, value: String) {
        val editor = getPrefs(context, spName).edit()
        editor.putString(key, value)
        editor.apply()
    }

    private fun getString(context: Context, spName: String, key: String): String {
        var temp = ""
        try {
            // Reading a key that was saved as another type throws ClassCastException, which is
            // caught below.
            temp = getPrefs(context, spName).getString(key, "")!!
        } catch (e: Exception) {
            e.printStackTrace()
            temp = ""
        }

        return temp
    }

    private fun putInt(context: Context, spName: String, key: String, value: Int) {
        val editor = getPrefs(context, spName).edit()
        editor.putInt(key, value)
        editor.apply()
    }

    private fun getInt(context: Context, spName: String, key: String, defaultValue: Int = 0): Int {
        // If getInt throws, this 0 is returned instead of defaultValue. getFloat and getBoolean
        // behave the same way with 0f and false.
        var temp = 0
        try {
            temp = getPrefs(context, spName).getInt(key, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return temp
    }

    private fun putFloat(context: Context, spName: String, key: String, value: Float) {
        val editor = getPrefs(context, spName).edit()
        editor.putFloat(key, value)
        editor.apply()
    }

    private fun getFloat(context: Context, spName: String, key: String, defaultValue: Float = 0f): Float {
        var temp = 0f
        try {
            temp = getPrefs(context, spName).getFloat(key, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return temp
    }

    private fun putBoolean(context: Context, spName: String, key: String, value: Boolean) {
        val editor = getPrefs(context, spName).edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    private fun getBoolean(context: Context, spName: String, key: String, defaultValue: Boolean = false): Boolean {
        var temp = false
        try {
            temp = getPrefs(context, spName).getBoolean(key, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return temp
    }

    /**
     * This setter is private, unlike the other size setters, so the chapter size can't be changed
     * from outside this object.
     */
    private fun setChapterSize(context: Context, value: Int) {
        putInt(context, PREF_NAME, KEY_CHAPTER_SIZE, value)
    }

    fun getChapterSize(context: Context): Int {
        // The default is computed by DisplayUtils.dp2px from DEFAULT_CHAPTER_SIZE on every call,
        // even when a stored value exists and the default goes unused.
        return getInt(context, PREF_NAME, KEY_CHAPTER_SIZE, DisplayUtils.dp2px(context, DEFAULT_CHAPTER_SIZE))
    }

    fun setContentSize(context: Context, value: Int) {
        putInt(context, PREF_NAME, KEY_CONTENT_SIZE, value)
    }

    fun getContentSize(context: Context): Int {
        return getInt(context, PREF_NAME, KEY_CONTENT_SIZE, DisplayUtils.dp2px(context, DEFAULT_CONTENT_SIZE))
    }

    fun setToolSize(context: Context, value: Int) {
        putInt(context, PREF_NAME, KEY_TOOL_SIZE, value)
    }

    fun getToolSize(context: Context): Int {
        return getInt(context, PREF_NAME, KEY_TOOL_SIZE, DisplayUtils.dp2px(context, DEFAULT_TOOL_SIZE))
    }

    fun setLineSpacing(context: Context, value: Int) {
        putInt(context, PREF_NAME, KEY_LINE_SPACING, value)
    }

    fun getLineSpacing(context: Context): Int {
        // Until setLineSpacing is called, this returns 2.
        return getInt(context, PREF_NAME, KEY_LINE_SPACING, 2)
    }

    fun setReaderTheme(context: Context, value: Int) {
        putInt(context, PREF_NAME, KEY_READER_THEME, value)
    }

    fun getReaderTheme(context: Context): Int {
        // Until setReaderTheme is called, this returns 1.
        return getInt(context, PREF_NAME, KEY_READER_THEME, 1)
    }

    fun setNightMode(context: Context, value: Boolean) {
        putBoolean(context, PREF_NAME, KEY_NIGHT_MODE, value)
    }

    fun isNightMode(context: Context): Boolean {
        return getBoolean(context, PREF_NAME, KEY_NIGHT_MODE, false)
    }

    /**
     * Returns true until markFirstToBookReaderShown has stored false. After that it stays false
     * until the file is cleared.
     */
    fun isFirstToBookReader(context: Context): Boolean {
        return getBoolean(context, PREF_NAME, KEY_FIRST_TO_BOOK_READER, true)
    }

    /**
     * Because apply updates memory at once, a following isFirstToBookReader call in the same
     * process already returns false.
     */
    fun markFirstToBookReaderShown(context: Context) {
        putBoolean(context, PREF_NAME, KEY_FIRST_TO_BOOK_READER, false)
    }

    /**
     * Same pattern as the first-reader flag: true until markFirstUserCoverShown is called.
     */
    fun isFirstUserCoverMode(context: Context): Boolean {
        return getBoolean(context, PREF_NAME, KEY_FIRST_USER_COVER_MODE, true)
    }

    fun markFirstUserCoverShown(context: Context) {
        putBoolean(context, PREF_NAME, KEY_FIRST_USER_COVER_MODE, false)
    }
}
