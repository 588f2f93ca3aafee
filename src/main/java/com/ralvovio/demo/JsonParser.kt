/*
 * Wraps one shared Gson instance, set to read and write dates as year-month-day hour-minute-second
 * text, for parsing objects and lists and writing JSON.
 */
package com.ralvovio.demo

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

object JsonParser {
    val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()

    // Throws on malformed JSON; a null or empty text gives null.
    fun <T> parse(json: String?, cls: Class<T>): T = gson.fromJson(json, cls)

    /**
     * The list type is built at run time from cls, since List<T> cannot be named directly for a
     * generic T; a null result becomes an empty list.
     */
    fun <T> parseList(json: String?, cls: Class<T>): List<T> =
        gson.fromJson<List<T>>(json, TypeToken.getParameterized(List::class.java, cls).type) ?: emptyList()

    /**
     * null stays null rather than becoming the JSON text null.
     */
    fun toJson(value: Any?): String? = value?.let { gson.toJson(it) }
}
