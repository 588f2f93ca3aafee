// Stand-in for play-services-ads 19.x (not served here): a rewarded ad whose load completes at
// once, with no real ad.
package com.google.android.gms.ads.rewarded

import android.content.Context
import com.google.android.gms.ads.AdRequest

class RewardedAd(context: Context, adUnitId: String) {
    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        callback.onRewardedAdLoaded()
    }
}

/**
 * This callback has no failure method, unlike the library's.
 */
open class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
}
