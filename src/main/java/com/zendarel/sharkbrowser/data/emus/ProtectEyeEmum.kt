package com.zendarel.sharkbrowser.data.emus

/**
 * Eye-care page tints. The ordinal is stored under "key_cur_protect_eye".
 */
enum class ProtectEyeEmum(val cName: String, val bgColor: String, val textColor: String) {
    DEFAULT("默认", "#FFFFFF", "#333333"),
    YELLOW("米黄", "#F6EFD9", "#5B4636"),
    GREEN("豆绿", "#CCE8CF", "#2F4F32")
}
