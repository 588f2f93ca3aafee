// Stand-in analytics: no analytics service is used; init only logs that analytics started.
package com.ralvovio.demo.utils

import android.content.Context
import android.util.Log

/**
 * One shared instance; the constructor is private.
 */
class Analytics private constructor() {
    fun init(context: Context) {
        // Only logs the package name at info level; nothing else runs.
        Log.i("Analytics", "stand-in analytics started for ${context.packageName}")
    }

    companion object {
        val instance = Analytics()
    }
}
