/*
 * Checks two settings dialogs against what they write to SettingsManager. Picking an engine in
 * SeCheckDialog stores that engine's search URL template and closes the dialog. WebAccountDialog
 * stores an account for a host only when Save is pressed, and only under that host.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsDialogsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun pickingAnEngineStoresItsSearchTemplate() {
        // The dialog must be shown before its views can be found and clicked.
        val dialog = SeCheckDialog(activity)
        dialog.show()
        dialog.findViewById<TextView>(R.id.seSougou).performClick()
        // The template keeps its {keyword} and {key} placeholders. Only the engine choice is
        // stored, with nothing filled in.
        assertEquals("https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}", SettingsManager.searchEngineUrl)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aSiteAccountIsKeptOnlyWhenTheUserSavesIt() {
        val dialog = WebAccountDialog(activity)
        dialog.showDialog("mail.example", "ann", "pw1", false)
        // Cancel must store nothing, even though the fields hold a password.
        dialog.findViewById<Button>(R.id.webAccountCancel).performClick()
        assertNull(SettingsManager.getWebAccount("mail.example"))
        dialog.showDialog("mail.example", "ann", "pw2", false)
        // Save on a second showing stores the second password, pw2. No other host gains an entry.
        dialog.findViewById<Button>(R.id.webAccountSave).performClick()
        assertEquals("pw2", SettingsManager.getWebAccount("mail.example")!!.pwd)
        assertNull(SettingsManager.getWebAccount("news.example"))
    }
}
