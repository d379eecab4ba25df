package com.zendarel.sharkbrowser.data

/** A crash report as it is sent to the server. */
data class BugData(
    var packageName: String,
    var appVersion: String,
    var androidVersion: String,
    var deviceName: String,
    var exceptionDetails: String
)
