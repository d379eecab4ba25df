/*
 * Declares the Gson type used to parse a JSON array of strings.
 */
package com.zendarel.sharkbrowser.manager

import com.google.gson.reflect.TypeToken

class DomainListTypeToken : TypeToken<List<String>>()
