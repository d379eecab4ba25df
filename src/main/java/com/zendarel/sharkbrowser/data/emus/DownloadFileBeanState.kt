package com.zendarel.sharkbrowser.data.emus

/**
 * State of a download record. The ordinal is what DownloadFileBean.state stores, so the order of
 * the entries must not change.
 */
enum class DownloadFileBeanState {
    WAITTODOWNLOAD,
    DOWNLOADING,
    PAUSEDOWNLOAD,
    DOWNLOADFAIL,
    DOWNLOADSUCCESS
}
