/*
 * Tests the folder picker FileManagerMoveFragment on a bare activity. The picker gets the list of
 * folders the files come from and a callback that receives the chosen folder's path. documents()
 * grants storage permissions and points the download root at a fresh temporary folder before the
 * documents path is read.
 */
package com.zendarel.sharkbrowser.fragment

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.manager.FileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class FileManagerMoveFragmentTest {

    /** The documents folder, holding a folder "Work". */
    private fun documents(): String {
        shadowOf(SharkApp.instance).grantPermissions(*BaseActivity.STORAGE_PERMISSIONS)
        FileManager.setDownloadFilePath(Files.createTempDirectory("dl").toString())
        return FileManager.getGroupPath(FileGroup.DOCUMENT).also { File(it, "Work").mkdirs() }
    }

    private fun row(activity: FragmentActivity, name: String): View {
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.foldList)
        // The list is measured and laid out at 1000 by 4000 so its rows exist as child views; only
        // rows that fit in that height can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.folderName).text == name }
    }

    @Test
    fun aFolderOfTheCurrentOneCannotBeChosenAnotherCan() {
        val docs = documents()
        val trips = File(FileManager.getGroupPath(FileGroup.PICTURE), "Trips").apply { mkdirs() }
        val chosen = mutableListOf<String>()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, FileManagerMoveFragment(listOf(docs)) { chosen += it })
            .commitNow()
        val move = activity.findViewById<TextView>(R.id.moveFile)

        row(activity, "Work").performClick()
        // Choosing a folder inside the current one leaves the move button disabled.
        assertFalse(move.isEnabled)
        row(activity, "Trips").performClick()
        assertTrue(move.isEnabled)
        move.performClick()
        // The callback receives the chosen folder's path.
        assertEquals(listOf(trips.path), chosen)
    }

    @Test
    fun theCurrentFolderStaysOffWhenTheScreenIsRecreated() {
        val docs = documents()
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        controller.get().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, FileManagerMoveFragment(listOf(docs)) {}).commitNow()
        // After the recreate, the restored fragment must still treat docs as the current folder.
        controller.recreate()
        row(controller.get(), "Work").performClick()
        assertFalse(controller.get().findViewById<TextView>(R.id.moveFile).isEnabled)
    }
}
