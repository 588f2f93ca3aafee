/*
 * Offers two ways to reach support: an email button and a messenger button. Each falls back when
 * no app can handle it, the email button with a dialog that can copy the address and the messenger
 * button with an error toast.
 */
package com.ralvovio.demo.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.ralvovio.common.widget.dialog.MessageDialog
import com.ralvovio.demo.AppUtils
import com.ralvovio.demo.R

class FeedbackActivity : ParentActivity() {

    companion object {
        private const val EMAIL = "support@feedback.example"
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        findViewById<TextView>(R.id.btnEmail).setOnClickListener(this::onEmailClick)
        findViewById<TextView>(R.id.btnTelegram).setOnClickListener(this::onTelegramClick)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
    }

    /**
     * Puts the text on the system clipboard as plain text under the label "text".
     */
    private fun copyToClipboard(code: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip: ClipData = ClipData.newPlainText("text", code)
        clipboard.setPrimaryClip(clip)
    }

    private fun onEmailClick(view: View) {
        try {
            // ACTION_SENDTO with a mailto URI only matches email apps; when none is installed,
            // startActivity throws and the catch block shows the copy dialog.
            val intent = Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:$EMAIL"))
            startActivity(intent)
        } catch (e: Exception) {
            // No mail app available: offer to copy the address instead
            MessageDialog.Builder(activity).setTitle(R.string.dialog_email_title).setMessage(EMAIL)
                .setPositiveButton(R.string.dialog_email_copy) { dialog: DialogInterface, which: Int ->
                    copyToClipboard(
                        EMAIL
                    )
                    // Closes the dialog only after the address has been copied.
                    dialog.dismiss()
                }.setNegativeButton(R.string.text_cancel, null).show()
        }
    }

    private fun onTelegramClick(view: View) {
        // One intent is reused and pinned to the first installed package so it opens in that app
        // and not in a browser.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support"))

        // The second package is tried only if the first is not installed; if the first is
        // installed but its launch throws, control goes straight to the toast.
        if (AppUtils.isAppInstalled(activity, "org.telegram.messenger")) {
            try {
                intent.setPackage("org.telegram.messenger")
                activity.startActivity(intent)
                // Returning here skips the error toast after a successful launch.
                return
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (AppUtils.isAppInstalled(activity, "org.thunderdog.challegram")) {
            try {
                intent.setPackage("org.thunderdog.challegram")
                activity.startActivity(intent)
                return
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Reached when neither package is installed or when the chosen app failed to launch.
        showToast(R.string.error_telegram_group)
    }
}
