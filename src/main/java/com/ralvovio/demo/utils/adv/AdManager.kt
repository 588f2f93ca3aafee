/*
 * Central entry point for ads. Every public call resolves an adapter for an ad type and source
 * through getOrCreateAd, which caches one adapter per type and unit id in adCache. Loads,
 * preloads, loaded checks and shows for the same type and source therefore reach the same
 * instance. Calls with a null source fan out over a fixed provider list. A source whose unit id is
 * empty yields no adapter, so the call does nothing or returns false or null.
 */
package com.ralvovio.demo.utils.adv

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.ralvovio.demo.AdFuture
import com.ralvovio.demo.BannerAdAdapter
import com.ralvovio.demo.IncentiveAdAdapter
import com.ralvovio.demo.InterstitialAdAdapter
import com.ralvovio.demo.NativeAdAdapter
import com.ralvovio.demo.SplashAdAdapter
import com.ralvovio.demo.SplashListener

object AdManager {
    /**
     * Keyed first by ad type, then by unit id. A null unit id is a valid key, so all sources
     * without an id share one adapter per type.
     */
    private val adCache = hashMapOf<AdType, HashMap<String?, AdLoader<*>>>()
    /**
     * Read only by loadNative when no source is given.
     */
    private val allProviders = arrayListOf(AdSource.Connect, AdSource.ConnectTest, AdSource.Lines)
    /**
     * Tried in this order by the interstitial calls that get a null source.
     */
    private val interstitialProviders = arrayListOf(AdSource.Connect, AdSource.Splash)
    private val linesProviders = arrayListOf(AdSource.Lines)

    /**
     * T must match the adapter class that type maps to (Native to NativeAdAdapter, Splash to
     * SplashAdAdapter, and so on). The cast is unchecked, so a mismatch fails only where the
     * caller uses the result.
     */
    private fun <T : AdLoader<*>> getOrCreateAd(type: AdType, source: AdSource): T? {
        if (adCache[type] == null) {
            adCache[type] = hashMapOf()
        }
        val unitId = when (type) {
            AdType.Native -> NativeAdAdapter.getUnitId(source)
            AdType.Initialized -> InterstitialAdAdapter.getUnitId(source)
            AdType.Splash -> SplashAdAdapter.getUnitId(source)
            AdType.Banner -> BannerAdAdapter.getUnitId(source)
            AdType.Incentive -> IncentiveAdAdapter.getUnitId(source)
        }
        // Only an empty id stops here. A null id passes and becomes the map key.
        if (unitId?.isEmpty() == true) {
            return null
        }
        val adMap = adCache[type]!!
        if (adMap[unitId] == null) {
            // The adapter keeps the source that first asked for this unit id. Later sources that
            // map to the same id reuse it.
            adMap[unitId] = when (type) {
                AdType.Native -> NativeAdAdapter(source)
                AdType.Initialized -> InterstitialAdAdapter(source)
                AdType.Splash -> SplashAdAdapter(source)
                AdType.Banner -> BannerAdAdapter(source)
                AdType.Incentive -> IncentiveAdAdapter(source)
            }
        }
        @Suppress("UNCHECKED_CAST")
        return adMap[unitId] as T
    }

    fun loadNative(context: Context, source: AdSource?) {
        if (source != null) {
            getOrCreateAd<NativeAdAdapter>(AdType.Native, source)?.preload(context)
        } else {
            allProviders.forEach { getOrCreateAd<NativeAdAdapter>(AdType.Native, it)?.preload(context) }
        }
    }

    fun showInterstitial(activity: Activity, source: AdSource?): Boolean {
        if (source != null) {
            // Both the loaded check and show must succeed. A missing adapter or a false from show
            // gives false.
            return isInterstitialLoaded(source) && getOrCreateAd<InterstitialAdAdapter>(AdType.Initialized, source)?.show(activity) == true
        } else {
            // Without a source, only the first loaded provider in interstitialProviders order is
            // shown. If its show fails, later providers are not tried.
            for (adSource in interstitialProviders) {
                if (getOrCreateAd<InterstitialAdAdapter>(AdType.Initialized, adSource)?.isLoaded() == true) {
                    return getOrCreateAd<InterstitialAdAdapter>(AdType.Initialized, adSource)?.show(activity) == true
                }
            }
            return false
        }
    }

    /**
     * Defaults to the Splash source. Returns false when that source has an empty unit id.
     */
    fun showSplash(activity: Activity, source: AdSource = AdSource.Splash, listener: SplashListener): Boolean {
        return getOrCreateAd<SplashAdAdapter>(AdType.Splash, source)?.show(activity, listener) ?: false
    }

    /**
     * Returns null when the source has an empty unit id, so no load starts.
     */
    fun loadInterstitial(context: Context, source: AdSource): AdFuture<InterstitialAd>? {
        return getOrCreateAd<InterstitialAdAdapter>(AdType.Initialized, source)?.load(context)
    }

    /**
     * A null source means any provider in interstitialProviders.
     */
    fun isInterstitialLoaded(source: AdSource?): Boolean {
        if (source != null) {
            return getOrCreateAd<InterstitialAdAdapter>(AdType.Initialized, source)?.isLoaded() == true
        } else {
            for (adSource in interstitialProviders) {
                if (getOrCreateAd<InterstitialAdAdapter>(AdType.Initialized, adSource)?.isLoaded() == true) {
                    return true
                }
            }
            return false
        }
    }

    fun bindNativeAd(
        activity: Activity,
        source: AdSource,
        view: UnifiedNativeAdView
    ): NativeAdAdapter.Binding? {
        // Null when the source has an empty unit id.
        return getOrCreateAd<NativeAdAdapter>(AdType.Native, source)?.bind(activity, view)
    }

    fun preloadInterstitial(context: Context, source: AdSource?) {
        if (source != null) {
            getOrCreateAd<InterstitialAdAdapter>(AdType.Initialized, source)?.preload(context)
        } else {
            // A null source preloads every provider in interstitialProviders, not allProviders.
            interstitialProviders.forEach {
                getOrCreateAd<InterstitialAdAdapter>(AdType.Initialized, it)?.preload(context)
            }
        }
    }
}
