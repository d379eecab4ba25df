package com.zendarel.sharkbrowser.data

import java.io.Serializable

/** The picture to show first and every picture of the page. */
data class PictureInfo(var curImg: String, var imgs: List<String>) : Serializable
