/*
 * Forwards transfer progress to a DownloadCallback and records in a shared flag whether the
 * transfer finished.
 */
package com.zendarel.sharkbrowser.module.download

import com.zendarel.sharkbrowser.data.MultProgressData
import com.calsavik.base.download.progress.DownloadProgressListener
import com.calsavik.ext.logTagged
import kotlin.jvm.internal.Ref

class ProgressCallbackAdapter(
    private val callback: DownloadCallback,
    private val downloadComplete: Ref.BooleanRef
) : DownloadProgressListener {

    override fun onBytesRead(bytesRead: Long) {
        callback?.onStart(bytesRead)
    }

    override fun onProgress(progress: Long, total: Long, done: Boolean) {
        // The fraction is progress over total as floats, e.g. 512 of 2048 gives 0.25; a total of 0
        // yields NaN or infinity.
        callback.onProgressData(total, progress, MultProgressData(0, progress.toFloat() / total, 1))
        downloadComplete.element = done
        logTagged("download", "$progress/$total")
    }
}
