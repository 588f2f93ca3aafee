/*
 * Asks the connectivity service, through AppHolder's context (set by AppInitializer), for the
 * active network; no network, or one that is not connected, counts as offline.
 */
package com.ralvovio.connect

import android.content.Context
import android.net.ConnectivityManager
import com.ralvovio.demo.AppHolder

object NetworkChecker {
    fun isOffline(): Boolean {
        val manager = AppHolder.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected != true
    }
}
