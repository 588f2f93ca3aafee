/*
 * Loads a rewarded ad for one ad source and returns an AdFuture at once; the ad SDK fills the
 * future later, when it reports that the ad has loaded.
 */
package com.ralvovio.demo

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.ralvovio.demo.utils.adv.AdLoader
import com.ralvovio.demo.utils.adv.AdSource
import com.ralvovio.demo.utils.adv.AdType

class IncentiveAdAdapter(private val source: AdSource) : AdLoader<RewardedAd> {

    override fun getType() = AdType.Incentive

    override fun load(context: Context, vararg objects: Any): AdFuture<RewardedAd> {
        val future = AdFuture<RewardedAd>()
        // The unit id comes from the source; only Connect has one, and every other source gets the
        // empty string.
        val ad = RewardedAd(context, getUnitId(source))
        ad.loadAd(AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                // future.ad stays unset until this callback runs, so the returned future starts
                // empty and stays empty if loading fails.
                future.ad = ad
            }
        })
        return future
    }

    companion object {
        fun getUnitId(source: AdSource) = if (source == AdSource.Connect) "ca-app-pub-3940256099942544/5224354917" else ""
    }
}
