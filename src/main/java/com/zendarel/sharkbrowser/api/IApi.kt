package com.zendarel.sharkbrowser.api

/** The server API that `Biz.api()` builds: the same Retrofit interface as [AppApiService]. */
typealias IApi = AppApiService
