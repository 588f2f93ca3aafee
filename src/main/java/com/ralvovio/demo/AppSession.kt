/*
 * Singleton over the app_session store; both Version properties read and write the store on every
 * access, and nothing is held in memory.
 */
package com.ralvovio.demo

import com.ralvovio.presentation.bean.Version

class AppSession private constructor() {
    private val store = KeyValueStore("app_session")

    var pendingVersion: Version?
        get() = store.getObject("pending_version", Version::class.java)
        set(value) = store.putObject("pending_version", value)

    /**
     * Never null: with nothing stored, a new Version() is returned, and it is not written back.
     */
    var latestVersion: Version
        get() = store.getObject("latest_version", Version::class.java) ?: Version()
        set(value) = store.putObject("latest_version", value)

    fun clearPendingVersion() {
        pendingVersion = null
    }

    companion object {
        val instance = AppSession()
    }
}
