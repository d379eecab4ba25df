package com.zendarel.sharkbrowser.fragment

import com.zendarel.sharkbrowser.widget.CommonDialog

/**
 * 弹出导出成功提示框
 */
private class ExportSuccessDialog(private val fragment: BookmarkFragment) : (BookmarkFragment) -> Unit {
    /**
     * P.S. 展示页面的Activity不可能为空
     */
    override fun invoke(it: BookmarkFragment) {
        CommonDialog(
                fragment.activity!!, true,
                "可在文件管理>“已完成”列表查看"
        ).run {
            // The title, button texts and callback are set after show(). Only the message goes
            // through the constructor.
            show()
            titleText = "书签已保存到文件管理"
            cancelBtnText = "好的"
            confirmBtnText = "去查看"
            btnClickCallback = ExportSuccessDialogCallback(fragment)
        }
    }
}
