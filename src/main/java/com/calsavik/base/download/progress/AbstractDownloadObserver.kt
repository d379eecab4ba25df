/*
 * Base class for download event callbacks; every hook has an empty default body, so subclasses
 * override only the start, progress, file-ready, error or registration events they need.
 */
package com.calsavik.base.download.progress

import com.calsavik.base.download.CommonFileObserver
import java.io.File

abstract class AbstractDownloadObserver {
    open fun onBytesRead(bytesRead: Long){}

    open fun onProgressUpdate(percent: Long, bytesRead: Long) {}

    open fun registerObserver(commonFileObserver: CommonFileObserver){}

    open fun onStart() {}

    open fun onFileReady(file: File) {}

    open fun onError(msg: String) {}

    open fun unregisterObserver(commonFileObserver: CommonFileObserver){}

}
