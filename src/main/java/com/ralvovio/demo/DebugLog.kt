/*
 * Writes a debug-level logcat line tagged DebugLog.
 */
package com.ralvovio.demo

import android.util.Log

object DebugLog {
    fun log(msg: String) {
        Log.d("DebugLog", msg)
    }
}
