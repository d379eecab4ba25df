package com.zendarel.sharkbrowser.module.picturemode

/**
 * Posted 1500 ms after a download-button tap, whatever the outcome; calls
 * PictureSaveHelper.dismissSaveTip().
 */
internal object DownloadButtonResetTask: Runnable {
    override fun run() {
        PictureSaveHelper.dismissSaveTip()
    }
}
