/*
 * Drives the app's dialogs and the loading popup in a Robolectric Activity by clicking their views
 * and checking texts, visibilities and callbacks. The checks cover confirm and cancel results,
 * notice callback order, popup state changes, the user-agent picker, the forced-update variant and
 * a builder's default edit text. Each dialog is built fresh inside its test. The CheckUaDialog
 * test also reads the user agent that SettingsManager stores afterwards.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.app.Dialog
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.browser.LoadingPopupWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommonDialogsTest {

    /**
     * The Activity is built and set up once per test instance and hosts every dialog.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun promptAnswersTrueOnConfirmAndFalseOnCancelThenCloses() {
        val answers = mutableListOf<Boolean>()
        // A fresh dialog is shown for each button. Confirm must answer true and cancel false, in
        // that order.
        for (button in listOf(R.id.btn_confirm, R.id.btn_cancel)) {
            val dialog = CommonConfirmDialog.create(activity).setTitle("是否删除原图片").setMessage("m")
                .setCancelBtnText("不删除").setConfirmBtnText("删除图片")
            dialog.show { answers += it }
            // The custom confirm label must replace the button's default text.
            assertEquals("删除图片", dialog.findViewById<Button>(R.id.btn_confirm).text)
            dialog.findViewById<Button>(button).performClick()
            assertFalse(dialog.isShowing)
        }
        assertEquals(listOf(true, false), answers)
    }

    @Test
    fun noticeHasOneButtonAndRunsItsActionThenTheDismissAction() {
        val steps = mutableListOf<String>()
        val dialog = CommonNoticeDialog(activity).setTitle(name = "切换网页播放").setConfirmBtnText("知道了")
            .show { steps += "confirm" }.onDismiss { steps += "dismiss" }
        assertEquals(View.GONE, dialog.findViewById<Button>(R.id.btn_cancel).visibility)
        dialog.findViewById<Button>(R.id.btn_confirm).performClick()
        // The dismiss callback only runs after the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("confirm", "dismiss"), steps)
    }

    @Test
    fun loadingPopupTurnsIntoTheResultMarkWithItsText() {
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
        val popup = LoadingPopupWindow.Builder().setLoadingText("图片压缩中...")
            .setSuccessText("图片压缩成功").setFailText("图片压缩失败").show(activity, root)
        // One TextView carries the loading, success and fail texts in turn.
        val text = popup.contentView.findViewById<TextView>(R.id.loading_text)
        assertTrue(popup.isShowing)
        assertEquals("图片压缩中...", text.text)

        // Passing the fail mark's id switches the text to the fail text, shows only that mark and
        // hides the progress view.
        popup.showSavePopupWindow(R.id.save_fail)
        assertEquals("图片压缩失败", text.text)
        assertEquals(View.VISIBLE, popup.contentView.findViewById<View>(R.id.save_fail).visibility)
        assertEquals(View.GONE, popup.contentView.findViewById<View>(R.id.save_success).visibility)
        assertEquals(View.GONE, popup.contentView.findViewById<View>(R.id.loading_progress).visibility)

        popup.dismissSavePopupWindow()
        assertFalse(popup.isShowing)
    }

    @Test
    fun pickingTheOtherIdentitySwitchesItAndAsksToMoveHostsPickingTheSameOnlyRefreshes() {
        val calls = mutableListOf<String>()
        val callback = object : CheckUaDialog.BtnClickCallback {
            override fun onCheckUaClick(dialog: Dialog) { calls += "refresh" }
            override fun onCheckUaAddHeadClick(dialog: Dialog) { calls += "move host" }
        }
        // The same choice is clicked on two fresh dialogs. The first click changes the stored
        // identity and asks to move hosts, and the second only refreshes.
        for (pick in listOf(R.id.uaPc, R.id.uaPc)) {
            val dialog = CheckUaDialog(activity).apply { show(); setBtnClickCallback(callback) }
            dialog.findViewById<TextView>(pick).performClick()
            assertFalse(dialog.isShowing)
        }
        assertEquals(listOf("move host", "refresh"), calls)
        // After picking the desktop entry, the stored user agent is a desktop one.
        assertTrue(SettingsManager.getUserAgent().contains("X11; Linux x86_64"))
    }

    @Test
    fun aForcedUpdateOffersNoWayToSkipIt() {
        // The third argument is false for the forced update, which hides the cancel button, and
        // true for the optional one, which keeps it.
        val forced = UpdateDialog(activity).apply { showUpdateDialog("2.0", "fixes", false) }
        val optional = UpdateDialog(activity).apply { showUpdateDialog("2.0", "fixes", true) }
        assertEquals(View.GONE, forced.findViewById<Button>(R.id.btn_cancel).visibility)
        assertEquals(View.VISIBLE, optional.findViewById<Button>(R.id.btn_cancel).visibility)
        // The title is the fixed prefix followed by the version string.
        assertEquals("发现新版本 2.0", forced.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun theBuildersDefaultTextIsInTheFieldWhenTheDialogShows() {
        // The builder's default text must already be in the edit field when show returns.
        val dialog = CommonEditDialog.Builder().setTitle("新建下载").setDefaultEditText("https://example.org/a.zip").show(activity)
        assertEquals("https://example.org/a.zip", dialog.getMessageText())
    }
}
