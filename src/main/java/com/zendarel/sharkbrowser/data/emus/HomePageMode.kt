package com.zendarel.sharkbrowser.data.emus

/**
 * Look of the home page: the default one, or a custom background with light or dark content.
 */
enum class HomePageMode {
    Default,
    CostomLight,
    CostomDark
}
