/*
 * Gives typed reads and writes over one SharedPreferences file. Every typed put goes through put,
 * which removes the key on null and otherwise writes it; putObject stores JSON text from
 * JsonParser, and getObject parses it back.
 */
package com.ralvovio.demo

import android.content.Context
import android.content.SharedPreferences

// A named SharedPreferences file; putting null removes the key. Objects are kept as Gson JSON.
class KeyValueStore(private val name: String) {
    /**
     * A getter, not a stored field, so the file is fetched on every access; AppHolder must already
     * hold a context.
     */
    private val prefs: SharedPreferences
        get() = AppHolder.getInstance().getContext().getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * contains is checked first so an absent key gives null instead of the 0 default.
     */
    fun getInt(key: String): Int? = if (prefs.contains(key)) prefs.getInt(key, 0) else null
    /**
     * An absent key reads as false.
     */
    fun getBoolean(key: String) = prefs.getBoolean(key, false)
    fun getString(key: String, default: String?): String? = prefs.getString(key, default)
    /**
     * An absent key passes null to the parser, which gives null.
     */
    fun <T> getObject(key: String, cls: Class<T>): T? = JsonParser.parse(getString(key, null), cls)

    fun putInt(key: String, value: Int?) = put(key, value) { putInt(key, it) }
    fun putBoolean(key: String, value: Boolean?) = put(key, value) { putBoolean(key, it) }
    fun putString(key: String, value: String?) = put(key, value) { putString(key, it) }
    /**
     * toJson turns null into null, so putting a null object removes the key.
     */
    fun putObject(key: String, value: Any?) = putString(key, JsonParser.toJson(value))
    fun clear() = prefs.edit().clear().apply()

    /**
     * A null value removes the key, otherwise set writes it on the editor; apply commits in the
     * background without blocking.
     */
    private fun <T> put(key: String, value: T?, set: SharedPreferences.Editor.(T) -> Unit) =
        prefs.edit().apply { if (value == null) remove(key) else set(value) }.apply()
}
