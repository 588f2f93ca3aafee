/*
 * Shows the splash screen while start-up runs, then routes to the main screen or to onboarding.
 * onInit initializes the app, fades in the name and starts Bootstrapper. When Bootstrapper emits,
 * loadConfigAndNavigate either waits two seconds when offline, or fetches the remote config and a
 * host. With a cached config, it navigates before the fetch; otherwise, it navigates once the
 * fetch succeeds or fails. navigateByStatus picks the destination, and both of its targets finish
 * this activity.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.widget.TextView
import com.ralvovio.demo.AppInitializer
import com.ralvovio.demo.Countdown
import com.ralvovio.demo.R
import com.ralvovio.demo.Router
import com.ralvovio.demo.UserSession
import com.ralvovio.demo.utils.Analytics
import com.ralvovio.demo.utils.Bootstrapper
import com.ralvovio.connect.NetworkChecker
import com.ralvovio.presentation.bean.Config
import com.ralvovio.presentation.remote.RemoteConfig
import rx.Subscription
import rx.schedulers.Schedulers
import rx.android.schedulers.AndroidSchedulers

class SplashActivity : ParentActivity() {
    private var startTime = 0L
    /**
     * Held only for the offline wait, so onDestroy can cancel it before it navigates.
     */
    private var countdown: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    override fun onInit(savedInstanceState: Bundle?) {
        super.onInit(savedInstanceState)
        startTime = System.currentTimeMillis()
        AppInitializer.init(this)
        findViewById<TextView>(R.id.textName)?.animate()
                ?.alpha(1.0f)
                ?.setDuration(1000L)
                ?.start()
        // loadConfigAndNavigate runs only when a value is emitted; an error from Bootstrapper is
        // only printed.
        Bootstrapper.start(this)
                .subscribe({ onBootReady(it) }, { logError(it) })
    }

    override fun onDestroy() {
        countdown?.unsubscribe()
        super.onDestroy()
    }

    override fun hasLoadingOverlay(): Boolean {
        return true
    }

    private fun onBootReady(boot: Boolean) {
        loadConfigAndNavigate()
    }

    private fun loadConfigAndNavigate() {
        if (NetworkChecker.isOffline()) {
            // Waits two seconds, then navigates without fetching the config
            countdown = Countdown.create(2)
                    .onFinish { proceed() }
                    .subscribe({}, { logError(it) })

        } else {
            // With a cached config, navigate at once and refresh it in the background
            val isCached = RemoteConfig.isInitialized
            // isCached is read before the fetch starts, so a config stored by this fetch does not
            // cause a second navigation.
            if (isCached) {
                navigateByStatus()
            }
            // The config fetch and host lookup run on the io scheduler, and results arrive on the
            // UI thread. Analytics starts only once a host is returned. A failed fetch still
            // navigates, as with no network.
            RemoteConfig.fetchConfig()
                    .flatMap { fetchRemoteSource(it) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { initAnalytics(it) }
                    .subscribe({ proceedAfterFetch(isCached, it) }, { logFetchError(it); proceedAfterFetch(isCached, "") })
        }
    }

    private fun fetchRemoteSource(config: Config) = RemoteConfig.selectHost()

    private fun proceed() {
        navigateByStatus()
    }

    /**
     * Navigates only on the uncached path, so each launch navigates once: cached configs navigated
     * earlier, e.g. isCached true with host "x" does nothing here.
     */
    private fun proceedAfterFetch(isCached: Boolean, host: String) {
        if (!isCached)
            navigateByStatus()
    }

    private fun logError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    private fun logFetchError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    private fun initAnalytics(host: String) {
        Analytics.instance.init(applicationContext)
    }

    /**
     * Skips the sign-in check when RemoteConfig.isLoginless is true; otherwise, a signed-in
     * session goes to main and any other state goes to onboarding.
     */
    fun navigateByStatus() {
        if (RemoteConfig.isLoginless) {
            navigateToMain()
        } else {
            if (UserSession.getInstance().isSignedIn()) {
                navigateToMain()
            } else {
                navigateToOnboarding()
            }
        }
    }

    private fun navigateToMain() {
        Router.instance.toMain(this, false)
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish()
    }

    private fun navigateToOnboarding() {
        Router.instance.toOnboarding(onboardingIntent())
        finish()
    }

    override fun keepScreenOn(): Boolean {
        return true
    }
}
