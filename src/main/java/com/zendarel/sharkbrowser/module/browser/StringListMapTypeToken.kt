/*
 * A Gson type token describing a map of strings to string lists.
 */
package com.zendarel.sharkbrowser.module.browser

import com.google.gson.reflect.TypeToken

class StringListMapTypeToken : TypeToken<MutableMap<String, List<String?>?>?>() {
}
