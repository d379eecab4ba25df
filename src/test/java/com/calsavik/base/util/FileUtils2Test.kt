package com.calsavik.base.util

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.nio.charset.Charset

class FileUtils2Test {

    @Test
    fun aCharacterAcrossTheReadChunksComesBackWhole() {
        // The first chunk is 10240 bytes, so the three-byte 中 starts at its last byte.
        val bytes = ("a".repeat(10239) + "中文").toByteArray(Charset.defaultCharset())
        val file = File.createTempFile("text", ".txt").apply { writeBytes(bytes); deleteOnExit() }
        assertEquals(String(bytes, Charset.defaultCharset()), FileUtils2.readFileToString(file.path))
    }
}
