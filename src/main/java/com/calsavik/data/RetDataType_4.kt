package com.calsavik.data

/**
 * Response shape {"returnCode": 10000, "msg": "...", "categoryList": "..."}; returnCode 10000 means
 * success.
 */
data class RetDataType_4(
    var returnCode: Int = 0,
    var msg: String = "",
    var categoryList: String = ""
)
