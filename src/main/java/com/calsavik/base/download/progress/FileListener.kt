/*
 * Callback for a finished download; the file parameter is nullable, so implementations must handle
 * null.
 */
package com.calsavik.base.download.progress

import java.io.File

interface FileListener {
    fun onFileReady(f: File?)
}
