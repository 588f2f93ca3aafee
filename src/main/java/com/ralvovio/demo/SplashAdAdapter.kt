/*
 * Loads a full-screen interstitial for one source and shows it straight from the load callback,
 * then calls the caller's SplashListener once the ad closes or fails to load. show is the entry
 * point: it passes the listener to load as the first extra object and returns at once.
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

/**
 * A full-screen ad shown as soon as it has loaded. objects may hold the SplashListener to call
 * once the ad is closed or has failed to load.
 */
class SplashAdAdapter(private val source: AdSource) : AdLoader<InterstitialAd> {

    override fun getType() = AdType.Splash

    override fun load(context: Context, vararg objects: Any): AdFuture<InterstitialAd> {
        // Only the first extra object is used, and only when it is a SplashListener; otherwise no
        // callback runs.
        val listener = objects.firstOrNull() as? SplashListener
        val future = AdFuture<InterstitialAd>()
        val ad = InterstitialAd(context)
        ad.adUnitId = getUnitId(source)
        ad.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Set before show so the future already holds the ad while it is on screen.
                future.ad = ad
                ad.show()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // Without this call a failed load would leave the caller waiting, since onAdClosed
                // then never comes.
                listener?.call()
            }

            override fun onAdClosed() {
                listener?.call()
            }
        }
        ad.loadAd(AdRequest.Builder().build())
        return future
    }

    fun show(activity: Activity, listener: SplashListener): Boolean {
        // Returns before the ad appears; it shows later, when loading finishes.
        load(activity, listener)
        return true
    }

    companion object {
        /**
         * Only the Splash source has a unit id; other sources get the empty string.
         */
        fun getUnitId(source: AdSource) = if (source == AdSource.Splash) "ca-app-pub-3940256099942544/1033173712" else ""
    }
}
