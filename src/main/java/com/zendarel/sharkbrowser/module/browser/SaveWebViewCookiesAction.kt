/*
 * Runs as an Anko background task: it copies every row of the cookie table into the manager's
 * host-to-cookie-strings map and saves that map as JSON in settings. Then it posts
 * SaveWebViewCookiesDoneAction to the UI thread, so cookies are cleared only after they have been
 * saved.
 */
package com.zendarel.sharkbrowser.module.browser

import android.database.sqlite.SQLiteDatabase
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.base.util.GsonHolder
import com.calsavik.ext.logTagged
import java.io.File
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

// Reads the WebView cookie database and stores its cookies as JSON, keyed by host
class SaveWebViewCookiesAction(val manager: BrowserTabManager, private val cookiesDb: Ref.ObjectRef<File?>) : (AnkoAsyncContext<BrowserTabManager>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<BrowserTabManager>) {
        val database = SQLiteDatabase.openDatabase(cookiesDb.element?.path
                ?: "", null, SQLiteDatabase.OPEN_READWRITE)
        if (database != null) {
            try {
            val cursor = database.rawQuery("select * from cookies", arrayOf())
            if (cursor != null) {
                val nonTraceCookies = manager.mNonTraceModeAfterCookies
                // The map belongs to the manager, so clearing it first means the saved JSON holds
                // only this read and no entries from an earlier save.
                nonTraceCookies.clear()
                try {
                while (cursor.moveToNext()) {
                    val host = cursor.getString(cursor.getColumnIndex("host_key"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val value = cursor.getString(cursor.getColumnIndex("value"))
                    cursor.getString(cursor.getColumnIndex("expires_utc"))
                    val isSecure = cursor.getString(cursor.getColumnIndex("is_secure"))
                    val isHttpOnly = cursor.getString(cursor.getColumnIndex("is_httponly"))
                    cursor.getString(cursor.getColumnIndex("samesite"))
                    // Each host gets one list, and rows for the same host are appended in cursor
                    // order, so two cookies on .a.com give one key with two strings.
                    if (nonTraceCookies[host] == null) {
                        nonTraceCookies[host] = mutableListOf()
                    }
                    logTagged("cookies1111", "host:$host-->name:$name")
                    logTagged("cookies1111", "host:$host-->value:***")
                    // e.g. name sid, value x, host .a.com, is_httponly 1, is_secure 1 gives
                    // "sid=x;domain=.a.com;path=/;max-age=7200000;httponly=1;secure=1".
                    val cookieItem = "$name=$value;domain=$host;path=/;max-age=7200000;httponly=$isHttpOnly" + if (isSecure == "1") ";secure=1" else ""
                    nonTraceCookies[host]?.add(cookieItem)
                }
                } finally {
                    // Closing in finally frees the cursor even if reading a row throws; the outer
                    // finally does the same for the database.
                    cursor.close()
                }
                val toJson = GsonHolder.gson?.toJson(nonTraceCookies)
                SettingsManager.put("key_mnontracemodeaftercookies", toJson)
                // This is reached only when the cursor was non-null, so a null cursor saves
                // nothing and clears no cookies.
                receiver.uiThread(SaveWebViewCookiesDoneAction(this))
            }
            } finally {
                database.close()
            }
        }
    }

}
