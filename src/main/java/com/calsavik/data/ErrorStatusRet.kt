package com.calsavik.data

/**
 * Response shape {"error": 0, "status": "...", "results": "..."}; error 0 means success.
 */
data class ErrorStatusRet(
    var error: Int = 0,
    var status: String = "",
    var results: String = ""
)
