/*
 * Opens a dialog after a successful export, with cancel and confirm buttons whose clicks
 * ExportSuccessDialogCallback handles.
 */
package com.zendarel.sharkbrowser.fragment

import com.zendarel.sharkbrowser.widget.CommonDialog

/**
 * 弹出导出成功提示框
 */
internal class ExportSuccessDialog(private val fragment: BookmarkFragment) : (BookmarkFragment) -> Unit {
    /**
     * P.S. 展示页面的Activity不可能为空
     */
    override fun invoke(it: BookmarkFragment) {
        // activity!! throws if the fragment has been detached by the time this runs on the UI
        // thread.
        CommonDialog(
                fragment.activity!!, true,
                "可在文件管理>“已完成”列表查看"
        ).run {
            show()
            setTitleText("书签已保存到文件管理")
            setCancelBtnText("好的")
            setConfirmBtnText("去查看")
            setBtnClickCallback(ExportSuccessDialogCallback(fragment))
        }
    }
}
