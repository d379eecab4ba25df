package com.zendarel.sharkbrowser.ext

import android.webkit.MimeTypeMap
import java.io.File

// MIME type from the extension, e.g. "video/mp4"; any type ("*/*") for an unknown extension.
fun File.getMimeType(): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase()) ?: "*/*"

@JvmName("getMimeTypeOf")
fun getMimeType(file: File): String = file.getMimeType()

/** Books the reader opens: txt and epub files. */
fun isBookFile(file: File): Boolean = file.extension.lowercase() in setOf("txt", "epub")
