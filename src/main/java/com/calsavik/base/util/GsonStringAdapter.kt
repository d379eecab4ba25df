/*
 * Deserializes String-typed fields from any JSON shape: objects and arrays become their JSON text,
 * and null becomes an empty string.
 */
package com.calsavik.base.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import java.lang.reflect.Type

/**
 * 转换Gson，将String对应的JsonObject或JsonArray转为其Json文本，
 * JsonNull转为空字符串
 */

class GsonStringAdapter : JsonDeserializer<Any> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Any {
        return if (json.isJsonObject ) {
            json.toString()
        } else if (json.isJsonArray) {
            json.toString()
        } else if (json.isJsonNull) {
            ""
        } else {
            // Primitives are turned into text, so 12 becomes "12" and true becomes "true".
            json.asString
        }
    }
}
