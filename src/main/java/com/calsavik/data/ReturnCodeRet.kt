package com.calsavik.data

/**
 * Response shape {"returnCode": 10000, "msg": "...", "categoryList": "..."}; returnCode 10000 means
 * success.
 */
data class ReturnCodeRet(
    var returnCode: Int = 0,
    var msg: String = "",
    var categoryList: String = ""
)
