/*
 * Formats money, byte counts, HTML text and times for display, always with the US locale so the
 * decimal separator stays a dot.
 */
package com.ralvovio.demo

import android.text.Html
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PriceFormatter {
    /**
     * Two decimals, rounded half up, e.g. 3.456 gives 3.46.
     */
    fun format(value: Double): String = String.format(Locale.US, "%.2f", value)

    fun formatPrice(value: Double): String = format(value)

    // A text that is no number is shown as it is.
    fun formatAmount(amount: String): String = amount.toDoubleOrNull()?.let { format(it) } ?: amount

    fun formatTraffic(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unit = 0
        // Divides by 1024 until the value is below 1024 or the unit is TB, e.g. 1536 gives 1.50
        // KB; larger values stay in TB.
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit])
    }

    /**
     * FROM_HTML_MODE_LEGACY needs API 24 or newer; null content gives null.
     */
    fun formatContent(content: String?): CharSequence? = content?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY) }

    /**
     * Uses the device's default time zone.
     */
    fun formatDate(time: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(time))
}
