/*
 * Carries the full List<NovelBean> type for Gson despite generic erasure.
 */
package com.zendarel.sharkbrowser.presenter

import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.db.bean.NovelBean

open class NovelListTypeToken : TypeToken<List<NovelBean>>()
