/*
 * Reads a video's height and width metadata to set PlayerManager.landscape. Local videos are read
 * through a file Uri; other videos use the path with empty headers.
 */
package com.zendarel.sharkbrowser.module.player

import android.media.MediaMetadataRetriever
import android.net.Uri

import com.zendarel.sharkbrowser.app.SharkApp
import com.calsavik.ext.logTagged

import java.io.File
import java.util.HashMap

/**
 * 判断视频朝向
 */
internal class VideoSizeReader(
    private val path: String
) : Runnable {

    override fun run() {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.apply {
                if (PlayerManager.isLocalVideo)
                    setDataSource(SharkApp.instance, Uri.fromFile(File(path)))
                else
                    setDataSource(path, HashMap<String, String>())

                val height = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                val width = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                // A square video counts as landscape: 1920 wide by 1080 high gives true, 1080 by
                // 1080 gives true, and 1080 wide by 1920 high gives false.
                PlayerManager.landscape =
                    (height.toInt() <= width.toInt())
            }
        } catch (exception: Exception) {
            logTagged("PlayerManager", "$exception")
            // Any failure, such as an unreadable source or metadata that cannot be parsed, makes
            // landscape the default.
            PlayerManager.landscape = true
        } finally {
            // The retriever is released on both the success path and the failure path.
            mmr.release()
        }
    }
}
