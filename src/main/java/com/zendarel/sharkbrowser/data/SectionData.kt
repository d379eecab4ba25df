package com.zendarel.sharkbrowser.data

import com.zendarel.sharkbrowser.db.bean.SectionBean

/** A home-page section group and its entries. */
data class SectionData(var wl: List<SectionBean> = emptyList())
