/*
 * Robolectric tests of the launcher start. The splash chooses between the sign-up and main screens
 * from the stored session, the loginless settings, the network state and any stored config. It
 * fetches the config from the panel stub when it can. host_changed bus events are collected into
 * hosts, and the test is registered on the bus only for the length of each test.
 */
package com.ralvovio.demo

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.ralvovio.demo.ui.MainNewActivity
import com.ralvovio.demo.ui.SignUpActivity
import com.ralvovio.demo.ui.SplashActivity
import com.ralvovio.presentation.remote.RemoteConfig
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration

class AppStartTest : PanelTest() {
    override val configured = false
    private val hosts = mutableListOf<String>()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Subscribe(tags = [Tag("host_changed")])
    fun onHost(host: String) { hosts += host }

    @Before fun listen() = RxBus.get().register(this)
    @After fun unlisten() = RxBus.get().unregister(this)

    @Suppress("UNCHECKED_CAST")
    private fun start(): Activity {
        // Starting from the launcher intent tests whichever activity the manifest marks as the
        // launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }
    /**
     * Each call pops the next started activity, so every screen is reported once.
     */
    private fun next() = shadowOf(app).nextStartedActivity?.component?.className
    /**
     * Polls until some screen is started and returns its class name.
     */
    private fun opened(): String? { var c: String? = null; idleUntil { next().also { c = it } != null }; return c }

    @Test // launcher start fetches the config from the default host via panel.host, selects the host, opens onboarding
    fun startFetchesConfigAndOpensOnboarding() {
        val splash = start()
        assertTrue(splash is SplashActivity)
        assertEquals(SignUpActivity::class.java.name, opened())
        assertTrue(splash.isFinishing)
        assertFalse(RemoteConfig.isInitialized) // the hidden sources failed
        assertEquals("support@panel.test", RemoteConfig.email)
        assertEquals(listOf(panel.baseUrl), RemoteConfig.hostList)
        assertEquals(panel.baseUrl, RemoteConfig.baseUrl)
        assertEquals(listOf(panel.baseUrl), hosts)
    }

    @Test
    fun signedInOrLoginlessOpensMain() {
        AppStore.get().saveCookie("session=x")
        start()
        assertEquals(MainNewActivity::class.java.name, opened())
        // Without a session, the next starts show what loginless and loginlessLink decide.
        AppStore.get().clearSession()
        panel.config.addProperty("loginless", 1)
        start()
        assertEquals(SignUpActivity::class.java.name, opened()) // loginless with no link
        panel.config.addProperty("loginlessLink", "vmess://a")
        start()
        assertEquals(MainNewActivity::class.java.name, opened())
    }

    @Test // with no stored config, a failed fetch still leaves the splash
    fun failedFetchStillNavigates() {
        // Port 0 gives a free port that is closed again at once, so the config fetch meets a
        // refused connection.
        System.setProperty("panel.host", ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" })
        start()
        assertEquals(SignUpActivity::class.java.name, opened())
    }

    @Test
    fun offlineWaitsTwoSecondsAndNavigatesWithoutFetching() {
        // With no active network, the splash neither fetches nor navigates until its two-second
        // countdown ends.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        start()
        looper.idle()
        assertNull(next())
        assertTrue(panel.requests.isEmpty())
        looper.idleFor(Duration.ofMinutes(1)) // the countdown's ticks are timed by the real clock: go well past 2 s
        assertEquals(SignUpActivity::class.java.name, next())
        assertTrue(panel.requests.isEmpty())
        // Without a fetch, the email setting is still empty.
        assertEquals("", RemoteConfig.email)
    }

    @Test
    fun storedConfigNavigatesAtOnceAndRefreshesInBackground() {
        // Marks a config as already stored under the encoded key, which lets the splash navigate
        // before any fetch.
        KeyValueStore("_remote_config").putBoolean(KeyCodec.encode("_in"), true)
        start()
        looper.idle()
        assertEquals(SignUpActivity::class.java.name, next())
        // The background refresh then announces the host.
        idleUntil { hosts.isNotEmpty() }
        looper.idle()
        // The refresh starts no second screen.
        assertNull(next())
        assertEquals(panel.baseUrl, RemoteConfig.baseUrl)
    }
}
