package com.zendarel.sharkbrowser.module.picturemode

/**
 * Posted 1500 ms after a file-manager save tap, whatever the outcome; calls
 * PictureSaveHelper.dismissSaveTip().
 */
internal object FileManagerResetTask: Runnable {
    override fun run() {
        PictureSaveHelper.dismissSaveTip()
    }
}
