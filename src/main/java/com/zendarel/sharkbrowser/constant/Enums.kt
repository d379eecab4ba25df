package com.zendarel.sharkbrowser.constant

object Enums {
    /** What a download request fetches. */
    enum class DownloadType {
        IMAG,
        FILE
    }

    /** Player window changes posted with VideoStatusEvent. */
    enum class VideoStatus {
        TOP2IN,
        FULL2TOP,
        PAUSE_ALL
    }
}
