/*
 * Drives the download-list adapter through a real RecyclerView under Robolectric with a single
 * paused download. It checks that the row's state label shows the paused string, then clicks the
 * row's check image and deletes the checked items. A listener records every checked-count callback
 * as a pair and every deleted bean, and the assertions read those records.
 */
package com.zendarel.sharkbrowser.adapter

import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileDownloadAdapterTest {

    @Test
    fun pausedRowIsLabelledAndCheckingItThenDeletingReportsIt() {
        val app = SharkApp.instance
        val bean = DownloadFileBean().apply {
            url = "http://127.0.0.1/a.mp4"
            downloadName = "a.mp4"
            localPath = "/sdcard/a.mp4"
            state = DownloadFileBeanState.PAUSEDOWNLOAD.ordinal
            totalSize = 100
        }
        val adapter = FileDownloadAdapter(app, mutableListOf(bean))
        // Each onCheckedCountChanged call is appended, so counts.last() is always the most recent
        // report.
        val counts = mutableListOf<Pair<Int, Boolean>>()
        val deleted = mutableListOf<DownloadFileBean>()
        adapter.setOnItemActionListener(object : FileAdapter.OnItemActionListener {
            override fun onEditStateChanged(editing: Boolean) {}
            override fun onEditCancel() {}
            override fun onCheckedCountChanged(position: Int, allChecked: Boolean) { counts += position to allChecked }
            override fun onItemClick(position: Int, data: DownloadFileBean) {}
            override fun onItemLongClick(position: Int, data: DownloadFileBean) {}
            override fun onItemPlay(data: DownloadFileBean) {}
            override fun onItemOpen(data: DownloadFileBean) {}
            override fun onItemDelete(data: DownloadFileBean) { deleted += data }
        })
        // RecyclerView creates view holders only once it is measured and laid out. Without these
        // two steps findViewHolderForAdapterPosition(0) returns null and the !! throws.
        val exactly = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY)
        val list = RecyclerView(app).apply {
            layoutManager = LinearLayoutManager(app)
            this.adapter = adapter
            measure(exactly, exactly)
            layout(0, 0, 1000, 1000)
        }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(app.getString(R.string.paused), row.findViewById<TextView>(R.id.stateText).text)

        row.findViewById<ImageView>(R.id.checkImage).performClick()
        // With one row in the list, checking it reports 1 and all rows checked.
        assertEquals(1 to true, counts.last())
        adapter.deleteChecked()
        assertEquals(listOf(bean), deleted)
        // After deletion nothing is checked, so the last report drops to 0 and false.
        assertEquals(0 to false, counts.last())
    }
}
