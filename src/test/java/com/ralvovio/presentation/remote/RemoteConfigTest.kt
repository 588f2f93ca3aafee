/*
 * Drives RemoteConfig and AccountRepository against the panel that PanelTest provides. Host lists
 * are written into the panel's config and re-fetched, and then host selection, refresh, quota
 * counting and the mapping of refusals to exceptions are checked. The listener's calls counter is
 * shared by the tests that wait on callbacks.
 */
package com.ralvovio.presentation.remote

import android.os.Looper
import com.google.gson.Gson
import com.ralvovio.demo.*
import com.ralvovio.presentation.bean.Version
import com.ralvovio.presentation.exception.*
import com.ralvovio.stubs.panel.PanelServer
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger

class RemoteConfigTest : PanelTest() {
    /**
     * Binds a free port and closes it at once, giving a URL whose connections fail.
     */
    private val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
    private val calls = AtomicInteger()
    /**
     * Counts SplashListener callbacks, and tests wait on this count through idleUntil.
     */
    private val listener = SplashListener { calls.incrementAndGet() }

    private fun hosts(vararg h: String) {
        panel.config.add("hosts", Gson().toJsonTree(h))
        RemoteConfig.fetchConfig().toBlocking().first()
    }
    private fun select() = RemoteConfig.selectHost().toBlocking().first()
    /**
     * materialize turns an error into a notification, so the first item carries the throwable
     * instead of first() throwing it.
     */
    private fun err(o: rx.Observable<*>) = o.materialize().toBlocking().first().throwable

    @Test // the base fetched the config; getters read back what was stored (encrypted)
    fun fetchConfigStoresWhatGettersReadBack() = with(RemoteConfig) {
        assertEquals(panel.baseUrl + "tg", telegramUrl)
        assertEquals(listOf(1, 0, 2, 0), listOf(target, captchaRegister, captchaLogin, captchaCheckin))
        assertTrue(codeRegister && checkinEnabled && lineExcludeLoc && !isLoginless && !hasCrispKey)
        assertEquals(4, paymentConfig!!.alipay)
        assertEquals(panel.baseUrl + "auth/register", buildUrl("auth/register"))
        // The key is itself encoded with KeyCodec, and the stored value only matches the plain
        // e-mail after TextCipher decrypts it.
        val raw = KeyValueStore("_remote_config").getString(KeyCodec.encode("email"), null)
        assertNotEquals("support@panel.test", raw)
        assertEquals("support@panel.test", TextCipher.decrypt(raw))
    }

    @Test
    fun fetchVersionKeepsLatestAndOnlyNewerAsPending() {
        fun fetch(code: Int) {
            panel.version.addProperty("code", code)
            var v: Version? = null
            RemoteConfig.fetchVersion().subscribe { v = it }
            idleUntil { v != null }
        }
        fetch(1) // this app's version code
        assertEquals(1, AppSession.instance.latestVersion.code)
        assertNull(AppSession.instance.pendingVersion)
        // A code above the app's becomes pending, and its name comes from the panel's version
        // data.
        fetch(2)
        assertEquals("1.1.0", AppSession.instance.pendingVersion?.name)
    }

    @Test
    fun selectHostSavesOnlyHostUnprobedElseFirstReachable() {
        hosts(dead)
        assertEquals(dead, select())
        assertEquals(dead, RemoteConfig.baseUrl)
        hosts(dead, panel.baseUrl)
        assertEquals(panel.baseUrl, select())
        assertEquals(panel.baseUrl, RemoteConfig.baseUrl)
        hosts(dead, dead)
        assertEquals("https://panel.example/", select())
    }

    @Test
    fun refreshConfigProbesOtherHostsUnlessForced() {
        hosts(panel.baseUrl, dead)
        RemoteConfig.refreshConfig(true, listener)
        idleUntil { calls.get() == 1 }
        assertEquals(panel.baseUrl, RemoteConfig.baseUrl)
        RemoteConfig.refreshConfig(splashListener = listener) // only the dead host is probed
        idleUntil { calls.get() == 2 }
        // The dead host fails, so baseUrl ends at the same fallback that selectHost uses.
        assertEquals("https://panel.example/", RemoteConfig.baseUrl)
    }

    @Test
    fun quotaCountsOnlyInSessionAndRefreshesAtInterval() {
        repeat(3) { assertFalse(RemoteConfig.isQuotaExceeded(listener)) }
        AppStore.get().saveCookie("session=x")
        // With a session, the first two calls pass, the third reports the quota exceeded and the
        // fourth starts a new count, and the listener hears of it once.
        assertEquals(listOf(false, false, true, false), List(4) { RemoteConfig.isQuotaExceeded(listener) })
        idleUntil { calls.get() == 1 }
    }

    @Test // the session cookie goes with each call; refusals carry the panel's message
    fun apiSendsCookieAndTurnsRefusalsIntoExceptions() {
        signUp()
        assertEquals("0.00", AccountRepository.getBalance().toBlocking().first())
        val e = err(AccountRepository.getPromo("NOPE", "1")) as HttpResponseException
        assertEquals(400 to "Unknown promo code", e.code to e.message)
        panel.expireSessions()
        // The panel answers 403 for an expired session, giving HttpAuthExpireException; with no
        // session it answers 401, giving HttpAuthException.
        assertEquals("Session expired", (err(AccountRepository.getBalance()) as HttpAuthExpireException).message)
        AppStore.get().clearSession()
        assertEquals("Not signed in", (err(AccountRepository.getBalance()) as HttpAuthException).message)
    }

    @Test
    fun apiFollowsHostChanged() {
        AccountRepository.getPlans().toBlocking().first()
        val other = PanelServer().start()
        hosts(other.baseUrl)
        select()
        // Idling the main looper runs what the host change posted there before the next call.
        shadowOf(Looper.getMainLooper()).idle()
        AccountRepository.getPlans().toBlocking().first()
        assertEquals(listOf("api/v1/plans"), other.requests.map { it.first })
        other.stop()
    }
}
