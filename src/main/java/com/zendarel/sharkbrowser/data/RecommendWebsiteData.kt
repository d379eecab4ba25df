package com.zendarel.sharkbrowser.data

import com.zendarel.sharkbrowser.db.bean.WebsiteBean

/** A group of recommended sites from the server. */
data class RecommendWebsiteData(var lstWebSite: List<WebsiteBean> = emptyList())
