/*
 * Loads an interstitial ad for one ad source, keeps the future of the newest load and shows its ad
 * once it is ready. preload starts a load only when nothing is loaded, isLoaded reads the kept
 * future, and show relies on isLoaded before showing.
 */
package com.ralvovio.demo

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.ralvovio.demo.utils.adv.AdLoader
import com.ralvovio.demo.utils.adv.AdSource
import com.ralvovio.demo.utils.adv.AdType

class InterstitialAdAdapter(private val source: AdSource) : AdLoader<InterstitialAd> {
    /**
     * Future of the latest load; every load replaces it, so an earlier pending ad is no longer
     * tracked.
     */
    private var future: AdFuture<InterstitialAd>? = null

    override fun getType() = AdType.Initialized

    override fun load(context: Context, vararg objects: Any): AdFuture<InterstitialAd> {
        val future = AdFuture<InterstitialAd>()
        val ad = InterstitialAd(context)
        ad.adUnitId = getUnitId(source)
        ad.adListener = object : AdListener() {
            override fun onAdLoaded() {
                future.ad = ad
            }
        }
        // Stored before loadAd starts so isLoaded and show see this load even while it is still
        // pending.
        this.future = future
        ad.loadAd(AdRequest.Builder().build())
        return future
    }

    fun preload(context: Context) {
        // A pending load also counts as not loaded, so calling again while waiting starts another
        // load.
        if (!isLoaded()) load(context)
    }

    /**
     * True only when a load has finished and the SDK still reports the ad as loaded; a pending or
     * failed load gives false.
     */
    fun isLoaded() = future?.ad?.isLoaded == true

    /**
     * Shows the loaded ad, which is then used up; false when none is loaded.
     */
    fun show(activity: Activity): Boolean {
        if (!isLoaded()) return false
        future?.ad?.show()
        return true
    }

    companion object {
        /**
         * Connect and Splash share one unit id; other sources get the empty string.
         */
        fun getUnitId(source: AdSource) = when (source) {
            AdSource.Connect, AdSource.Splash -> "ca-app-pub-3940256099942544/1033173712"
            else -> ""
        }
    }
}
