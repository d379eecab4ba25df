package com.zendarel.sharkbrowser.data

/**
 * The privacy lock: its password, whether fingerprint or password unlock is on, how many minutes
 * an unlock lasts, and when the app, bookmarks and search were last unlocked (ms).
 */
data class PrivacyLockSetting(
    var password: String = "",
    var passwordEnable: Boolean = false,
    var fingerPrint: Boolean = false,
    var lockTime: Int = 0,
    var lastAppLockTime: Long = 0L,
    var lastBoomarkLockTime: Long = 0L,
    var lastSearchLockTime: Long = 0L
)
