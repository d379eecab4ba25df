package com.zendarel.sharkbrowser.data

import com.zendarel.sharkbrowser.db.bean.BaisiVideoBean

/** One page of the Baisi video feed; info.np is the cursor of the next page. */
data class BaisiVideoData(var list: List<BaisiVideoBean> = emptyList(), var info: Info? = null) {
    data class Info(var np: Long = 0)
}
