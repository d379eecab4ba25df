package com.zendarel.sharkbrowser.api

/** Marker for classes that reach the app API through the Biz.api()/Biz.download() extensions. */
interface Biz
