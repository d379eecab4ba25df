package com.zendarel.sharkbrowser.data.emus

/**
 * Marks stored in a row's action column for the cloud sync.
 */
enum class ModifyAction {
    DEL
}
