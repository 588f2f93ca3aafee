/*
 * Checks three separate parts: the update dialog built from the panel's version record, the ad
 * manager's interstitial, native and splash paths for each ad source, and CacheKeyResolver against
 * a small in-memory cache. The update test depends on call order: fetching the version fills
 * pendingVersion, showing the dialog consumes it, and the test refills it by hand to get a second,
 * forced dialog.
 */
package com.ralvovio.demo

import android.app.Activity
import android.app.DownloadManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.ralvovio.demo.ui.FeedbackActivity
import com.ralvovio.demo.utils.AppUpdater
import com.ralvovio.demo.utils.Bootstrapper
import com.ralvovio.demo.utils.adv.AdManager
import com.ralvovio.demo.utils.adv.AdSource
import com.ralvovio.presentation.remote.RemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class UpdateAdsCacheTest : PanelTest() {
    @Test // the panel's version offered once; download through DownloadManager; forced -> not dismissable
    fun updateDialog() {
        // The fetch runs asynchronously, so the test idles until pendingVersion is filled rather
        // than blocking on it.
        RemoteConfig.fetchVersion().subscribe()
        idleUntil { AppSession.instance.pendingVersion != null }
        val a = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        AppUpdater.showUpdateDialog(a)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.isShowing && shadowOf(d).isCancelable)
        assertEquals("Faster sign-in and fixes.", d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.startsWith("1.1.0"))
        // Showing the dialog clears pendingVersion, so the second show below leaves the same
        // dialog as the latest one.
        assertNull(AppSession.instance.pendingVersion)
        AppUpdater.showUpdateDialog(a)
        assertSame(d, ShadowDialog.getLatestDialog())
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { dm.requestCount == 1 }
        val req = shadowOf(dm.getRequest(0))
        assertEquals(panel.baseUrl + "download/app-1.1.0.apk", req.uri.toString())
        // The file name carries the version and a 13-digit part that changes per run, so only its
        // shape is matched.
        assertTrue(req.destination.lastPathSegment!!.matches(Regex("Ralvovio\\.1\\.1\\.0\\.\\d{13}\\.apk")))
        assertEquals(DownloadManager.Request.NETWORK_WIFI, req.allowedNetworkTypes)
        // The same version object is flagged as forced and re-queued as pending, which makes the
        // next show build a new dialog that cannot be cancelled.
        AppSession.instance.latestVersion = AppSession.instance.latestVersion.also { it.isForceUpload = true }
        AppSession.instance.pendingVersion = AppSession.instance.latestVersion
        AppUpdater.showUpdateDialog(a)
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
    }

    @Test // unit ids per source, adapters shared per unit id, interstitial/native/splash paths
    fun ads() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Before any preload, Lines yields no interstitial and Connect has nothing to show;
        // preloading under Splash then makes Connect report loaded, so both sources resolve to the
        // same ad.
        assertNull(AdManager.loadInterstitial(a, AdSource.Lines))
        assertFalse(AdManager.isInterstitialLoaded(null))
        assertFalse(AdManager.showInterstitial(a, AdSource.Connect))
        AdManager.preloadInterstitial(a, AdSource.Splash)
        assertTrue(AdManager.isInterstitialLoaded(AdSource.Connect))
        assertTrue(AdManager.showInterstitial(a, null))
        // Showing the ad uses it up, so nothing reports loaded until Connect loads again.
        assertFalse(AdManager.isInterstitialLoaded(null))
        assertTrue(AdManager.loadInterstitial(a, AdSource.Connect)!!.ad!!.isLoaded)
        assertTrue(AdManager.showInterstitial(a, AdSource.Connect))
        val view = UnifiedNativeAdView(a)
        AdManager.loadNative(a, AdSource.Splash)
        // A native ad loaded under Splash is not bound for Splash, while one loaded with a null
        // source binds for Lines and returns the given view; Connect gets nothing.
        assertNull(AdManager.bindNativeAd(a, AdSource.Splash, view))
        AdManager.loadNative(a, null)
        assertSame(view, AdManager.bindNativeAd(a, AdSource.Lines, view)!!.view)
        assertNull(AdManager.bindNativeAd(a, AdSource.Connect, view))
        assertTrue(Bootstrapper.start(a).toBlocking().first())
        // The splash callback throws, so the test also proves the callback is never run when
        // showSplash returns false.
        assertFalse(AdManager.showSplash(a, AdSource.Connect) { throw AssertionError() })
    }

    @Test // the value numbered by the resolver under the key its source gives
    fun cacheKeyResolver() {
        val cache = object : CacheBase<String, Any> {
            // Only key "k" exists, and getOrNull turns an unknown key or an out-of-range index
            // into null.
            override fun get(key: String, index: Int) = mapOf("k" to listOf("a", "b"))[key]?.getOrNull(index)
        }
        val ctx = object : CallContext<Unit> {}
        // The key source gives "k" and index 1 selects "b"; with key "x" the lookup finds no list,
        // so the result is null.
        assertEquals("b", CacheKeyResolver<String, Any, String>({ "k" }, 1).resolve(cache, ctx))
        assertNull(CacheKeyResolver<String, Any, String>({ "x" }, 0).resolve(cache, ctx))
    }
}
