package com.zendarel.sharkbrowser.data

import com.zendarel.sharkbrowser.db.bean.WebsiteCategoryBean

/** The site navigation from the server: its categories and the "more" link. */
data class WebsiteData(var categoryList: List<WebsiteCategoryBean> = emptyList(), var moreLink: String = "")
