package com.zendarel.sharkbrowser.widget

import android.graphics.Bitmap

/** What a share sends: title, text, link and thumbnail. */
class ShareBean(val title: String?, val content: String?, val shareUrl: String?, val thumb: Bitmap?)
