/*
 * Starts an activity with extras given as key-value pairs.
 */
package com.ralvovio.demo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import java.io.Serializable

object ActivityLauncher {
    fun start(context: Context, cls: Class<out Activity>, vararg extras: Pair<String, Any?>) {
        val intent = Intent(context, cls)
        for ((key, value) in extras) {
            // Only Parcelable or Serializable values are put, and a value that is both goes in as
            // Parcelable; null and any other type are skipped without error.
            if (value is Parcelable) intent.putExtra(key, value) else if (value is Serializable) intent.putExtra(key, value)
        }
        context.startActivity(intent)
    }
}
