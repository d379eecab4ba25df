/*
 * Wraps List<HomeTabBean> in a TypeToken so Gson keeps the list's element type.
 */
package com.zendarel.sharkbrowser.presenter

import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.db.bean.HomeTabBean

class HomeTabListToken : TypeToken<List<HomeTabBean>>() {
}
