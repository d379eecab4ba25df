package com.zendarel.sharkbrowser.module.browser

/**
 * Clicks on the entries of the browser's bottom menu.
 */
interface MenuClickCallback {

    fun onCollectAndHistoryClick()

    fun onAddBookmarkClick(id: Int)

    fun onRefreshClick()

    fun onCheckUAClick()

    fun onIncognitoModeClick()

    fun onNightModeClick()

    fun onNovelClick()

    fun onFileManagerClick()

    fun onSettingClick()

    fun onMoreToolClick()

    fun onShareClick()

    fun onExitClick()

    fun onToLoginClick()

    fun onToUserInfoClick()
}
