/*
 * Built only through Builder, whose setters write straight into the one DownloadDialog that
 * create() returns, so setters called after create() still change it. show() either displays an
 * AlertDialog whose button calls download(), or skips the dialog. download() hands the URL to the
 * system DownloadManager and returns at once.
 */
package com.ralvovio.demo

import android.app.DownloadManager
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Update dialog: shows the new version, and its button has Android's DownloadManager fetch the APK
 * into the app's download folder, with the system's download notification.
 */
class DownloadDialog private constructor(private val ctx: Context) {
    private var url: String? = null
    private var fileName = ""
    private var versionName: String? = null
    private var versionCode: Int? = null
    private var content: String? = null
    /**
     * 0 gives the dialog no icon.
     */
    private var icon = 0
    private var titleColor = Color.BLACK
    private var textColor = Color.BLACK
    private var buttonColor = Color.TRANSPARENT
    private var autoDownload = false
    /**
     * When true, the dialog cannot be cancelled, whatever dismissable says.
     */
    private var forceUpload = false
    private var wifiOnly = false
    private var showDialog = true
    private var dismissable = true

    /**
     * Without the dialog, the download starts at once when autoDownload is set.
     */
    fun show() {
        if (!showDialog) {
            if (autoDownload) download()
            return
        }
        // The title joins whichever of versionName and versionCode are set with " · ": "2.1" and
        // 21 give "2.1 · 21", only 21 gives "21", and neither gives an empty title.
        val dialog = AlertDialog.Builder(ctx)
            .setIcon(icon)
            .setTitle(listOfNotNull(versionName, versionCode).joinToString(" · "))
            .setMessage(content)
            .setPositiveButton(R.string.dialog_download) { _, _ -> download() }
            .setCancelable(!forceUpload && dismissable)
            .show()
        // Colours go on after show(), since the title view and buttons exist only once the dialog
        // is shown.
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.setTextColor(titleColor)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(textColor)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(buttonColor)
    }

    private fun download() {
        // url must be set by now, as Uri.parse does not accept null.
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(fileName)
            .setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // Without this, every network type is allowed.
        if (wifiOnly) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
        (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    class Builder(ctx: Context) {
        private val dialog = DownloadDialog(ctx)

        fun setUrl(url: String?) = apply { dialog.url = url }
        fun setFileName(name: String) = apply { dialog.fileName = name }
        fun setVersionName(name: String?) = apply { dialog.versionName = name }
        fun setVersionCode(code: Int?) = apply { dialog.versionCode = code }
        fun setContent(content: String?) = apply { dialog.content = content }
        fun setNotificationIcon(icon: Int) = apply { dialog.icon = icon }
        /**
         * Despite its name, this colours the dialog title's text.
         */
        fun setNotificationColor(color: Int) = apply { dialog.titleColor = color }
        fun setTextColor(color: Int) = apply { dialog.textColor = color }
        fun setButtonColor(color: Int) = apply { dialog.buttonColor = color }
        /**
         * Has no effect while the dialog is shown; the download then waits for the button.
         */
        fun setAutoDownload(auto: Boolean) = apply { dialog.autoDownload = auto }
        fun setForceUpload(force: Boolean) = apply { dialog.forceUpload = force }
        fun setWifiOnly(wifiOnly: Boolean) = apply { dialog.wifiOnly = wifiOnly }
        fun setShowDialog(show: Boolean) = apply { dialog.showDialog = show }
        fun setDismissable(dismissable: Boolean) = apply { dialog.dismissable = dismissable }

        // DownloadManager always resumes an interrupted download by itself.
        fun setAllowResume(allow: Boolean) = this

        fun create() = dialog
    }
}
