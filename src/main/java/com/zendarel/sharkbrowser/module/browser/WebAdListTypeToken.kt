/*
 * A Gson TypeToken subclass that keeps the List<WebAdBean> element type through erasure, for
 * deserialization.
 */
package com.zendarel.sharkbrowser.module.browser

import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.db.bean.WebAdBean

class WebAdListTypeToken : TypeToken<List<WebAdBean>>()
