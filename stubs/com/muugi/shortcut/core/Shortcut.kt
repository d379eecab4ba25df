// Stand-in for the muugi shortcut library (not served by any registry): pins shortcuts through androidx
// ShortcutManagerCompat.
package com.muugi.shortcut.core

import android.content.Context
import android.content.pm.ShortcutManager
import android.os.Build
import androidx.core.content.pm.ShortcutInfoCompatV2
import androidx.core.content.pm.ShortcutManagerCompat

class Shortcut private constructor() {

    /** Asks the launcher to pin [shortcut]; returns false when nothing was requested or updated. */
    fun requestPinShortcut(context: Context, shortcut: ShortcutInfoCompatV2): Boolean {
        val info = shortcut.info
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val pinned = context.getSystemService(ShortcutManager::class.java)?.pinnedShortcuts.orEmpty()
            if (pinned.any { it.id == info.id }) {
                return shortcut.updateIfExist && ShortcutManagerCompat.updateShortcuts(context, listOf(info))
            }
            if (!shortcut.autoCreateWithSameName && pinned.any { it.shortLabel?.toString() == info.shortLabel.toString() }) return false
        }
        return ShortcutManagerCompat.requestPinShortcut(context, info, null)
    }

    companion object {
        private val instance = Shortcut()

        @JvmStatic
        fun getSingleInstance() = instance
    }
}
