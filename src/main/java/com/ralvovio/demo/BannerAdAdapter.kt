/*
 * Loads an AdMob banner and returns an AdFuture at once. The future's ad stays null until
 * onAdLoaded sets it, so callers must check it later. A failed load leaves it null, since no
 * failure callback is handled.
 */
package com.ralvovio.demo

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.ralvovio.demo.utils.adv.AdLoader
import com.ralvovio.demo.utils.adv.AdSource
import com.ralvovio.demo.utils.adv.AdType

class BannerAdAdapter(private val source: AdSource) : AdLoader<AdView> {

    override fun getType() = AdType.Banner

    override fun load(context: Context, vararg objects: Any): AdFuture<AdView> {
        val future = AdFuture<AdView>()
        val view = AdView(context)
        view.adUnitId = getUnitId(source)
        view.adSize = AdSize.BANNER
        view.adListener = object : AdListener() {
            override fun onAdLoaded() {
                future.ad = view
            }
        }
        view.loadAd(AdRequest.Builder().build())
        return future
    }

    companion object {
        /**
         * Only AdSource.Lines gets a unit id; every other source gets an empty string.
         */
        fun getUnitId(source: AdSource) = if (source == AdSource.Lines) "ca-app-pub-3940256099942544/6300978111" else ""
    }
}
