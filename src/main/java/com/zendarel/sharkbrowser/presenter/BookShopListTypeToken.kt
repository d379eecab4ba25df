/*
 * Carries the full List<BookShopBean> type for Gson despite generic erasure.
 */
package com.zendarel.sharkbrowser.presenter

import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.db.bean.BookShopBean

open class BookShopListTypeToken : TypeToken<List<BookShopBean>>()
