/*
 * A TypeToken subclass keeps the generic List<SectionData> type available to Gson at runtime.
 */
package com.zendarel.sharkbrowser.presenter

import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.data.SectionData

class SectionTypeToken : TypeToken<List<SectionData>>()
