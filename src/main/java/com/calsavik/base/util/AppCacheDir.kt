package com.calsavik.base.util

import com.calsavik.base.BaseAppliaction
import java.io.File

/**
 * The app's cache directory (external when there is one) and its sub-directories.
 */
object AppCacheDir {
    fun get(): File {
        val app = BaseAppliaction.getInstance()
        return app.externalCacheDir ?: app.cacheDir
    }

    /** Cover pictures of played videos. */
    fun videoCoverDir(): File = File(get(), "videoCover").apply { mkdirs() }
}
