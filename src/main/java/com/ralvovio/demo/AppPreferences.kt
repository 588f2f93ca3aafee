/*
 * Singleton over the app_preferences store; refreshInterval() gives the stored refresh_interval,
 * or 3 when getInt gives null.
 */
package com.ralvovio.demo

class AppPreferences private constructor() {
    private val store = KeyValueStore("app_preferences")

    fun refreshInterval() = store.getInt("refresh_interval") ?: 3

    companion object {
        private val preferences = AppPreferences()
        fun getInstance() = preferences
    }
}
