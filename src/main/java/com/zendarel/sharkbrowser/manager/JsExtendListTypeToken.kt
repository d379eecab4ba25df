/*
 * Declares the Gson type used to parse a JSON array into a mutable JsExtend list.
 */
package com.zendarel.sharkbrowser.manager

import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.data.JsExtend

class JsExtendListTypeToken : TypeToken<MutableList<JsExtend>>()
