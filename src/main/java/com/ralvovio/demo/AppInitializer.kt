/*
 * Fills AppHolder; this must run before AppHolder.getContext(), which throws until then.
 */
package com.ralvovio.demo

import android.content.Context

object AppInitializer {
    fun init(context: Context) {
        AppHolder.getInstance().init(context)
    }
}
