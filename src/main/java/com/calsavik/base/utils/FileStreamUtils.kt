package com.calsavik.base.utils

import java.io.File
import java.io.InputStream

object FileStreamUtils {
    /**
     * Copies input into dest and closes input. onProgress gets the copied fraction (0..1) after
     * each chunk, and 1f once the copy is complete.
     */
    fun copyStream(input: InputStream, dest: File, onProgress: (Float) -> Unit) {
        dest.parentFile?.mkdirs()
        val total = input.available().toLong()
        var copied = 0L
        input.use { inp ->
            dest.outputStream().use { out ->
                val buffer = ByteArray(8192)
                var read = inp.read(buffer)
                while (read != -1) {
                    out.write(buffer, 0, read)
                    copied += read
                    if (total > 0 && copied < total) onProgress(copied.toFloat() / total)
                    read = inp.read(buffer)
                }
            }
        }
        onProgress(1f)
    }
}
