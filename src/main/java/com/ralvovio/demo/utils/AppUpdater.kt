/*
 * Shows the update download dialog once for a pending version. When the session holds a pending
 * version, it builds a DownloadDialog from the session's latest version with fixed colours and
 * download options (auto-download, Wi-Fi only, resumable, dismissable), shows it and then clears
 * the pending version.
 */
package com.ralvovio.demo.utils

import android.graphics.Color
import com.ralvovio.demo.AppSession
import com.ralvovio.demo.DownloadDialog
import com.ralvovio.demo.R
import com.ralvovio.demo.ui.ParentActivity
import com.ralvovio.presentation.bean.Version

object AppUpdater {
    fun showUpdateDialog(activity: ParentActivity) {
        if (AppSession.instance.pendingVersion != null) {
            val version = AppSession.instance.latestVersion
            val builder = DownloadDialog.Builder(activity)
            builder.setAutoDownload(true)
            builder.setUrl(version.url)
            // The name joins the app name, version name and current epoch millis, e.g. version
            // "2.1" at 12345 gives "<app name>.2.1.12345.apk", so repeated calls never reuse a
            // file name.
            builder.setFileName(activity.resources.getString(R.string.app_name) + "." + version.name + "." + System.currentTimeMillis() + ".apk")
            builder.setVersionCode(version.code)
            builder.setVersionName(version.name)
            builder.setContent(version.content)
            builder.setNotificationIcon(R.drawable.ic_logo_notification)
            builder.setForceUpload(version.isForceUpload)
            builder.setNotificationColor(activity.resources.getColor(R.color.colorPrimary))
            builder.setTextColor(Color.WHITE)
            builder.setButtonColor(activity.resources.getColor(R.color.colorPrimary))
            builder.setWifiOnly(true)
            builder.setAllowResume(true)
            builder.setShowDialog(true)
            builder.setDismissable(true)
                .create()
                .show()
            // Runs only after show(), so the pending version is cleared even if the user dismisses
            // the dialog.
            AppSession.instance.clearPendingVersion()
        }
    }
}
