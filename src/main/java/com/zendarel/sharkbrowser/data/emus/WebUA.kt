package com.zendarel.sharkbrowser.data.emus

/**
 * The browser identities a site can be opened with; showName is what the settings store.
 */
enum class WebUA(val showName: String) {
    Android("Android"),
    iPhone("iPhone"),
    iPad("iPad"),
    PC("PC")
}
