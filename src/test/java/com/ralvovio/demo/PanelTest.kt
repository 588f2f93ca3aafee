/*
 * Starts a fresh panel server before every Robolectric test, points the app's host at it and
 * initializes the app; unless a subclass overrides `configured` to false, it also loads the remote
 * config, picks a host and rebuilds the account API so requests reach that panel. Subclasses seed
 * or inspect server state through `panel`, get a signed-in user from `signUp`, and wait for
 * io-thread work with `idleUntil`. In JUnit 4 a subclass's own @After methods run before
 * `stopPanel`.
 */
package com.ralvovio.demo

import android.os.Looper
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.remote.RemoteConfig
import com.ralvovio.stubs.panel.PanelServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Base of the tests that talk to the stand-in panel: a fresh panel per test, the app pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class PanelTest {
    /**
     * Set in startPanel; a test may swap in another started server, and stopPanel stops whichever
     * one is held at that point.
     */
    lateinit var panel: PanelServer
    val app get() = RuntimeEnvironment.getApplication()

    /** false for tests that run the app's own start (they fetch the config themselves). */
    open val configured = true

    @Before
    fun startPanel() {
        // The server is started and redirected before AppInitializer.init, so the app initializes
        // with the panel already listening.
        panel = PanelServer().start().also { it.usePanelHost() }
        AppInitializer.init(app)
        if (configured) {
            // Each blocking first() finishes before the next step starts, so the host is chosen
            // from the freshly fetched config and resetApi runs only after that choice.
            RemoteConfig.fetchConfig().toBlocking().first()
            RemoteConfig.selectHost().toBlocking().first()
            AccountRepository.resetApi()
        }
    }

    /** Signs a new user up through the app's own repository (with the panel's e-mail code); the cookie is stored. */
    fun signUp(email: String = "user@test.example", password: String = "secret1"): String {
        // The code must be requested first: the panel records it in emailCodes[email] on this
        // call, and registration reads it back below.
        AccountRepository.sendRegisterCode(email).toBlocking().first()
        AccountRepository.registerUser(UserEditor().also {
            it.email = email; it.name = "Tester"; it.password = password; it.emailCode = panel.emailCodes[email]
        }).toBlocking().first()
        return email
    }

    /** Idles first: a main-looper message dropped at teardown would stall an rx observeOn (RxBus) in later tests. */
    @After
    fun stopPanel() {
        shadowOf(Looper.getMainLooper()).idle()
        panel.stop()
    }

    /** Idles the main looper until the condition holds (work runs on rx io threads). */
    fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        // The condition is checked at least once, even with a zero timeout, because the deadline
        // check comes after it; 20 ms sleeps let the io threads progress between idles.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
