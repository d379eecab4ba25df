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

    @Test
    fun aFolderOfTheCurrentOneCannotBeChosenAnotherCan() {
        shadowOf(SharkApp.instance).grantPermissions(*BaseActivity.STORAGE_PERMISSIONS)
        FileManager.setDownloadFilePath(Files.createTempDirectory("dl").toString())
        val docs = FileManager.getGroupPath(FileGroup.DOCUMENT)
        File(docs, "Work").mkdirs()
        val trips = File(FileManager.getGroupPath(FileGroup.PICTURE), "Trips").apply { mkdirs() }
        val chosen = mutableListOf<String>()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, FileManagerMoveFragment(listOf(docs)) { chosen += it })
            .commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.foldList)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        fun row(name: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.folderName).text == name }
        val move = activity.findViewById<TextView>(R.id.moveFile)

        row("Work").performClick()
        assertFalse(move.isEnabled)
        row("Trips").performClick()
        assertTrue(move.isEnabled)
        move.performClick()
        assertEquals(listOf(trips.path), chosen)
    }
}
