/*
 * Runs without the panel, initializing the app directly before each test. It checks the customer
 * service page URL built from the saved user, how the older web store fragment reacts to a saved
 * session cookie and to page loads, and how the feedback screen's e-mail and messaging buttons
 * behave with and without a matching app installed. `host` keeps the activity hosting the store
 * fragment so close can tear it down after the test.
 */
package com.ralvovio.demo.ui

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.ralvovio.demo.AppInitializer
import com.ralvovio.demo.AppStore
import com.ralvovio.demo.R
import com.ralvovio.presentation.bean.User
import com.ralvovio.presentation.remote.RemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebAndFeedbackTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun feedback() = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()

    private var host: ActivityController<AppCompatActivity>? = null

    @Before
    fun init() = AppInitializer.init(app)

    @After // the store page listens on RxBus: stop it before the next test
    fun close() { host?.pause()?.stop()?.destroy() }

    @Test // crisp URL with the account or social e-mail (completed without "@") and nickname; toolbar hidden
    fun customerService() {
        // Saves the user first, because the activity builds its URL from the stored user when it
        // is set up.
        fun open(u: User): String? {
            AppStore.get().saveUser(u)
            val a = Robolectric.buildActivity(CustomerServiceActivity::class.java).setup().get()
            assertEquals(View.GONE, a.findViewById<View>(R.id.toolbar).visibility)
            return shadowOf(a.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        }
        val crisp = RemoteConfig.baseUrl + "crisp?email="
        // For a normal account the e-mail is URL-encoded ("@" becomes "%40") and the nickname
        // stays empty even though a user name is set.
        assertEquals(crisp + "a%40b.c&nickname=", open(User().also { it.email = "a@b.c"; it.userName = "Nick" }))
        // A social login with a social e-mail that has no "@" gets a fixed domain appended, and
        // its nickname is sent.
        assertEquals(crisp + "tg1%40users.example&nickname=Nick",
                open(User().also { it.email = "a@b.c"; it.isSocialLogin = true; it.socialEmail = "tg1"; it.userName = "Nick" }))
        // A social login without a social e-mail falls back to the account e-mail with no
        // nickname.
        assertEquals(crisp + "a%40b.c&nickname=", open(User().also { it.email = "a@b.c"; it.isSocialLogin = true }))
    }

    @Test // nothing while signed out; on sign-in the shop with fresh session cookies; sidebar script on exact URL; reload
    fun storePage() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().also { host = it }.get()
        val f = MainStorePageFragmentOld()
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        val web = shadowOf(f.getWebView())
        assertNull(web.lastLoadedUrl)
        // Signed out, nothing is loaded and pull-to-refresh is off.
        assertFalse(f.view!!.findViewById<View>(R.id.swipeRefresh).isEnabled)
        val shop = RemoteConfig.shopUrl
        // The old cookie is set first so the test can show that saving a session replaces it.
        CookieManager.getInstance().setCookie(shop, "old=1")
        AppStore.get().saveCookie("session=abc")
        // The load after saving the cookie is posted to the main looper, so it only happens once
        // the looper idles.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shop, web.lastLoadedUrl)
        // The session is sent under both header spellings, and the cookie store keeps only the new
        // session.
        assertEquals(mapOf("cookie" to "session=abc", "Cookie" to "session=abc"), web.lastAdditionalHttpHeaders)
        assertEquals("session=abc", CookieManager.getInstance().getCookie(shop))
        // A URL with a query string does not match the shop URL exactly, so no script is run.
        web.webViewClient.onPageFinished(f.getWebView(), "$shop?x")
        assertEquals(shop, web.lastLoadedUrl)
        web.webViewClient.onPageFinished(f.getWebView(), shop)
        assertEquals("javascript:\$('#sidebar-wrapper').hide()", web.lastLoadedUrl)
        f.view!!.findViewById<View>(R.id.btnReload).performClick()
        assertEquals(shop, web.lastLoadedUrl)
    }

    @Test // mailto intent, or without a mail app the dialog that copies the address
    fun feedbackEmail() {
        var a = feedback()
        a.findViewById<View>(R.id.btnEmail).performClick()
        val sent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals("mailto:support@feedback.example", sent.dataString)
        // With activity checks on, the mailto intent no longer resolves, so the button shows the
        // copy dialog instead.
        shadowOf(app).checkActivities(true)
        a = feedback()
        a.findViewById<View>(R.id.btnEmail).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The copy happens in a posted message, so the looper is idled before reading the
        // clipboard.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("support@feedback.example", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test // no client -> toast; the other client; the official client first
    fun feedbackTelegram() {
        val a = feedback()
        val tg = a.findViewById<View>(R.id.btnTelegram)
        tg.performClick()
        assertEquals("Telegram is not installed", ShadowToast.getTextOfLatestToast())
        // The other client is installed first and is picked while it is the only one; once the
        // official client is added too, the official one is chosen.
        for (pkg in listOf("org.thunderdog.challegram", "org.telegram.messenger")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = pkg })
            tg.performClick()
            val sent = shadowOf(a).nextStartedActivity
            assertEquals(pkg, sent.`package`)
            assertEquals("https://t.me/example_support", sent.dataString)
        }
    }
}
