/*
 * Receives an icon drawable, which may be null, and requests a pinned home-screen shortcut that
 * opens url in BrowserActivity with ACTION_VIEW.
 */
package com.zendarel.sharkbrowser.module.browser

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompatV2
import com.muugi.shortcut.core.Shortcut
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity

internal class ShortcutIconCallback(
    private val cx: Activity,
    private val url: String,
    private val name: String
) : (Drawable?) -> Unit {
    override fun invoke(drawable: Drawable?) {
        val intent = Intent(cx, BrowserActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(url)
        }
        //构造一个快捷方式
        val shortcut = ShortcutInfoCompatV2.Builder(cx, name)
                .setShortLabel(name)
                .iconShapeWithLauncher(true)
                .autoCreateWithSameName(true)
                .updateIfExist(true)
                .setIcon(BrowserHelper.createShortcutIcon(cx, name.first().toString(), drawable))
                .setIntent(intent)
                .build()

        //去创建的快捷方式
        Shortcut.getSingleInstance().requestPinShortcut(cx, shortcut)
    }
}
