/*
 * A single shared store for the last notification and the app's version state; the notification is
 * kept as JSON in the notifications preferences file, while versions go to AppSession.
 */
package com.ralvovio.demo

import com.ralvovio.presentation.bean.Notification
import com.ralvovio.presentation.bean.Version

class NotificationStore private constructor() {
    /**
     * One entry under the key notification, so each save replaces the one before.
     */
    private val store = KeyValueStore("notifications")

    fun save(notification: Notification) = store.putObject("notification", notification)

    // Keeps the latest version; one newer than this app's version code becomes the pending update.
    @Suppress("DEPRECATION")
    fun updateVersion(version: Version) {
        val ctx = AppHolder.getInstance().getContext()
        AppSession.instance.latestVersion = version
        // A missing code counts as 0 and is not marked pending; versionCode is the deprecated int
        // form, hence the suppression.
        if ((version.code ?: 0) > ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode)
            AppSession.instance.pendingVersion = version
    }

    companion object {
        /**
         * Built with the companion and shared by every caller of get().
         */
        private val notifications = NotificationStore()
        fun get() = notifications
    }
}
