/*
 * Wraps a fastjson JSONObject with chainable puts and getters that return null, 0 or false when a
 * key is absent, instead of throwing. The object is parsed once in the constructor and afterwards
 * changed in place by put.
 */
package com.dratavia.taotao.english.utils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

class JsonWrapper {

    companion object {

    }

    private var jsonObj: JSONObject = JSONObject()

    /**
     * Null or empty input leaves an empty object; any other text is parsed, and parse errors from
     * fastjson propagate out of the constructor.
     */
    constructor(json: String? = "") {
        if (json != null && json.isNotEmpty()) {
            jsonObj = JSON.parseObject(json)
        }
    }

    /**
     * Returns this so that puts can be chained: JsonWrapper().put("a", 1).toJsonString() gives
     * {"a":1}.
     */
    fun put(key: String, value: Any?): JsonWrapper {
        jsonObj.put(key, value)
        return this
    }

    fun toJsonString(): String {
        return jsonObj.toJSONString()
    }

    fun getString(key: String): String? {
        if (jsonObj.containsKey(key))
            return jsonObj.getString(key)
        return null
    }

    fun getInt(key: String): Int {
        if (jsonObj.containsKey(key))
            // getIntValue gives 0 when the key is present but holds null.
            return jsonObj.getIntValue(key)
        return 0
    }

    fun getLong(key: String): Long {
        if (jsonObj.containsKey(key))
            return jsonObj.getLong(key)
        return 0L
    }

    fun getJsonArrayString(key: String): String? {
        if (jsonObj.containsKey(key))
            return jsonObj.getJSONArray(key).toJSONString()
        return null

    }

    fun <T> getList(key: String): List<T>? {
        if (jsonObj.containsKey(key))
            // The cast to T is unchecked because of erasure, so a wrong element type shows up only
            // where the caller uses an element.
            return jsonObj.getJSONArray(key).map { it as T }
        return null
    }

    fun getBoolean(key: String): Boolean {
        if (jsonObj.containsKey(key))
            return jsonObj.getBoolean(key)
        return false
    }

    fun getJsonObject(key: String): JSONObject? {
        if (jsonObj.containsKey(key))
            return jsonObj.getJSONObject(key)
        return null
    }
}
