/*
 * Loads a unified native ad for one source into an AdFuture that the SDK fills later, and puts it
 * into a UnifiedNativeAdView. The adapter keeps only the latest future; bind takes its ad and
 * clears it, so each ad is bound once and the next preload starts a new load.
 */
package com.ralvovio.demo

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.ralvovio.demo.utils.adv.AdLoader
import com.ralvovio.demo.utils.adv.AdSource
import com.ralvovio.demo.utils.adv.AdType
import com.google.android.gms.ads.AdLoader as NativeLoader

class NativeAdAdapter(private val source: AdSource) : AdLoader<UnifiedNativeAd> {
    private var future: AdFuture<UnifiedNativeAd>? = null

    override fun getType() = AdType.Native

    override fun load(context: Context, vararg objects: Any): AdFuture<UnifiedNativeAd> {
        val future = AdFuture<UnifiedNativeAd>()
        // Stored before the request starts so preload and bind see this load while it is pending.
        this.future = future
        NativeLoader.Builder(context, getUnitId(source))
            .forUnifiedNativeAd { future.ad = it }
            .build()
            .loadAd(AdRequest.Builder().build())
        return future
    }

    fun preload(context: Context) {
        // A pending or failed load has no ad yet, so calling again while waiting starts another
        // load.
        if (future?.ad == null) load(context)
    }

    /**
     * Puts the loaded ad into the view, which uses it up; null when none has loaded.
     */
    fun bind(activity: Activity, view: UnifiedNativeAdView): Binding? {
        val ad = future?.ad ?: return null
        // Cleared before binding so the same ad is never handed out twice.
        future = null
        view.setNativeAd(ad)
        return Binding(ad, view)
    }

    /**
     * Pairs the ad with the view it was put into.
     */
    class Binding(val ad: UnifiedNativeAd, val view: UnifiedNativeAdView)

    companion object {
        /**
         * Every source but Splash gets the unit id; Splash gets the empty string.
         */
        fun getUnitId(source: AdSource) = if (source == AdSource.Splash) "" else "ca-app-pub-3940256099942544/2247696110"
    }
}
