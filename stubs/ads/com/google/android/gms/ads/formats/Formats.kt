// Stand-in for play-services-ads 19.x (not served here): a native ad with no content, and the view
// that holds it.
package com.google.android.gms.ads.formats

import android.content.Context
import android.widget.FrameLayout

/**
 * This class is concrete here, while the library's is abstract.
 */
class UnifiedNativeAd {
    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}

class UnifiedNativeAdView(context: Context) : FrameLayout(context) {
    private var ad: UnifiedNativeAd? = null

    fun setNativeAd(ad: UnifiedNativeAd) {
        this.ad = ad
    }
}
