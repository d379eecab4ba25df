package com.calsavik.data

/**
 * Response shape {"code": 10000, "msg": "...", "data": "..."}; code 10000 means success.
 */
data class CodeMsgRet(
    var code: Int = 0,
    var msg: String = "",
    var data: String = ""
)
