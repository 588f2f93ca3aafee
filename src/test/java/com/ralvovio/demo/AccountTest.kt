/*
 * Robolectric tests that run the account features against the panel stub that PanelTest provides:
 * sign-up through SignUpActivity, both login flows, session expiry, UserInfoViewModel's callbacks,
 * and the repository's info, password, invite, balance and ticket calls. Most tests call
 * signUp(email) first. They change the panel, block on the repository's Observable, then assert on
 * the requests the panel recorded or on what AppStore, CredentialStore and KeyValueStore hold.
 */
package com.ralvovio.demo

import android.app.Activity
import android.os.Looper
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
import android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.ralvovio.demo.ui.MainNewActivity
import com.ralvovio.demo.ui.SignUpActivity
import com.ralvovio.presentation.bean.*
import com.ralvovio.presentation.exception.HttpAuthExpireException
import com.ralvovio.presentation.remote.RemoteConfig
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.UserInfoViewModel
import com.ralvovio.stubs.panel.PanelServer
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

class AccountTest : PanelTest() {
    private val email = "user@test.example"
    private val repo = AccountRepository
    /**
     * JUnit makes a new instance for each test, so both lists start empty in every test.
     */
    private val calls = mutableListOf<String>()
    private val results = mutableListOf<Resource<*>>()

    /**
     * Blocking on fetchConfig makes RemoteConfig hold the new value before the next step, so
     * screens built afterwards read it.
     */
    private fun config(key: String, v: Int) {
        panel.config.addProperty(key, v)
        RemoteConfig.fetchConfig().toBlocking().first()
    }
    private fun signUpScreen() = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
    private fun <T : View> Activity.v(id: Int) = findViewById<T>(id)
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun login(auto: Boolean, pw: String, code: String) =
        repo.login(UserEditor().also { it.isAuto = auto; it.email = email; it.password = pw; it.code = code })
    /**
     * Success maps to null and an error to its throwable, so a refused call can be asserted
     * without catching anything.
     */
    private fun err(o: rx.Observable<*>) = o.map { null as Throwable? }.onErrorReturn { it }.toBlocking().first()
    /**
     * The latest request to path wins; last throws NoSuchElementException if the panel saw none.
     */
    private fun params(path: String) = panel.requests.last { it.first == path }.second
    private fun vm(owner: LifecycleOwner) = UserInfoViewModel(app).also { it.observerData(owner, { r -> results += r }) }

    @Test // the form with an e-mail code and its countdown, then sign-up
    fun signUpWithEmailCode() {
        val a = signUpScreen()
        a.v<EditText>(R.id.inputNickname).setText("Tester")
        a.v<EditText>(R.id.inputUsername).setText(email)
        a.v<EditText>(R.id.inputPassword).setText("secret1")
        // A blank invite: the register request below must carry code as an empty string, and so
        // must the stored credentials.
        a.v<EditText>(R.id.inputInvite).setText("  ")
        // This contact choice is what the register request later sends as imtype 2.
        a.v<RadioGroup>(R.id.radio).check(R.id.qq)
        val send = a.v<TextView>(R.id.btnSendCode)
        send.performClick()
        idleUntil { send.text == "60s" }
        // The panel holds a code for the e-mail, focus has moved to the code field, and the button
        // stays locked during the countdown.
        assertEquals(listOf(true, true, false), listOf(panel.emailCodes[email] != null, a.v<View>(R.id.inputCode).isFocused, send.isEnabled))
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("59s", send.text.toString())
        assertFalse(send.isEnabled)
        // rx's periodic ticks are timed by the real clock, so on the paused looper tick n comes n s after the last
        looper.idleFor(Duration.ofMinutes(31))
        assertTrue(send.isEnabled)
        assertEquals(a.getString(R.string.user_verify_code_send), send.text.toString())

        // Uses the code the panel generated, so the submit passes its check.
        a.v<EditText>(R.id.inputCode).setText(panel.emailCodes[email])
        a.v<View>(R.id.btnSubmit).performClick()
        idleUntil { a.isFinishing }
        assertEquals(a.getString(R.string.user_sign_up_success), toast())
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("Tester", panel.users.single().name)
        val p = params("api/v1/auth/register")
        assertEquals(listOf("2", ""), listOf(p["imtype"], p["code"]))
        // These are the credentials a later automatic sign-in sends, as expiredSessionSignsInAgain
        // checks.
        val c = CredentialStore.get()
        assertEquals(listOf(email, "secret1", ""), listOf(c.email, c.password, c.code))
        assertTrue(AppStore.get().cookie!!.startsWith("session="))
    }

    @Test // a + b refusals, the password toggle, fields hidden by target and code registration
    fun signUpRefusalsAndFormRules() {
        // Registering first makes both the code request and the submit meet the same refusal.
        signUp(email)
        var a = signUpScreen()
        a.v<EditText>(R.id.inputUsername).setText(email)
        a.v<EditText>(R.id.inputPassword).setText("other1")
        a.v<View>(R.id.btnSendCode).performClick()
        idleUntil { toast() == "This e-mail is already registered" }
        // Clearing the toast record makes the count below cover only the submit.
        ShadowToast.reset()
        a.v<View>(R.id.btnSubmit).performClick()
        idleUntil { toast() == "This e-mail is already registered" }
        // A second toast for the same refusal would make this 2.
        assertEquals(1, ShadowToast.shownToastCount()) // shown once
        assertFalse(a.isFinishing)

        val eye = a.v<View>(R.id.btnPasswordDisplay)
        val pw = a.v<EditText>(R.id.inputPassword)
        eye.performClick()
        assertEquals(TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pw.inputType)
        eye.performClick()
        assertEquals(TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD, pw.inputType)

        val ids = listOf(R.id.groupContact, R.id.inputCode, R.id.btnSendCode)
        // shown reads the variable a, so after a is reassigned it checks the newest screen.
        fun shown() = ids.map { a.v<View>(it).visibility == View.VISIBLE }
        assertEquals(listOf(true, true, true), shown())
        // With codeRegister 0, the rebuilt screen hides the code field and its send button.
        config("codeRegister", 0)
        a = signUpScreen()
        assertEquals(listOf(true, false, false), shown())
        config("target", 7)
        a = signUpScreen()
        assertEquals(listOf(false, false, false), shown())
    }

    @Test // manual = captcha login with no fallback; auto = password login, or captcha then password
    fun signIn() {
        signUp(email)
        val old = AppStore.get().cookie
        // A manual login with code C1 stores that code and replaces the sign-up cookie.
        login(false, "secret1", "C1").toBlocking().first()
        assertEquals("C1", CredentialStore.get().code)
        assertNotEquals(old, AppStore.get().cookie)
        // A wrong password on the manual path fails with the panel's message.
        assertEquals("Wrong e-mail or password", err(login(false, "bad", "C2"))?.message)
        // With captchaLogin unset, the automatic login sends one password request without a code.
        login(true, "secret1", "C3").toBlocking().first()
        config("captchaLogin", 1)
        // C4 yields two requests: the captcha login fails, then the password fallback fails too.
        assertNotNull(err(login(true, "bad", "C4")))
        // C5's captcha login succeeds, so no fallback follows and its code is stored.
        login(true, "secret1", "C5").toBlocking().first()
        assertEquals("C5", CredentialStore.get().code)
        // true = captcha login (sends the code), false = password login
        assertEquals(listOf(true, true, false, true, false, true),
                panel.requests.filter { it.first == "api/v1/auth/login" }.map { "code" in it.second })
    }

    @Test // an expired session with captchaLogin 1 clears it; sign_in_request signs in again
    fun expiredSessionSignsInAgain() {
        // Set before sign-up, so the session expiry below meets captchaLogin 1.
        config("captchaLogin", 1)
        signUp(email)
        val old = AppStore.get().cookie
        val main = Robolectric.buildActivity(MainNewActivity::class.java).setup()
        val vm = vm(main.get())
        panel.expireSessions()
        vm.info(false)
        // Waits until a sign-in stores a cookie that differs from the expired one.
        idleUntil { AppStore.get().cookie.let { it != null && it != old } }
        main.destroy()
        // The expired call posted no Resource to the observer.
        assertTrue(results.isEmpty())
        val p = params("api/v1/auth/login")
        // The new sign-in used the credentials saved at sign-up, with an empty code.
        assertEquals(listOf(email, "secret1", ""), listOf(p["email"], p["passwd"], p["code"]))
    }

    @Test // success, expired (captchaLogin 2), not signed in, refused connections and the retry
    fun viewModelPaths() {
        // reg is lateinit because the owner and the registry each need the other; the lambda reads
        // reg only when it is asked.
        lateinit var reg: LifecycleRegistry
        val owner = LifecycleOwner { reg }
        reg = LifecycleRegistry(owner).also { it.handleLifecycleEvent(Lifecycle.Event.ON_RESUME) }
        val vm = vm(owner)
        vm.view = object : PageView {
            override fun showLoading() { calls += "show" }
            override fun hideLoading() { calls += "hide" }
            override fun onFailure(msg: String?) { calls += "fail:$msg" }
        }
        // Starts a load and waits until the view has received n callbacks in total.
        fun info(n: Int) { vm.info(false); idleUntil { calls.size >= n } }
        signUp(email)
        info(2)
        assertTrue(results.single() is Resource.Success)
        panel.expireSessions()
        // The expired session adds show and a fail with its message, and posts a Failure that
        // holds HttpAuthExpireException.
        info(4)
        assertTrue((results.last() as Resource.Failure).throwable is HttpAuthExpireException)
        AppStore.get().saveCookie("session=bogus")
        // An unknown cookie adds show and a fail but posts no Resource, and it clears both the
        // stored user and the cookie.
        info(6)
        assertEquals(listOf("show", "hide", "show", "fail:Session expired", "show", "fail:Not signed in"), calls)
        assertEquals(2, results.size)
        assertNull(AppStore.get().user ?: AppStore.get().cookie)

        panel.stop()
        AppStore.get().saveCookie("session=x")
        calls.clear()
        // The counts restart after clear: 2 after the first call and 4 after the second. The third
        // call adds show, the retry's show and one fail, reaching 7.
        info(2); info(4); info(7)
        // The sleep lets background work end, so any extra callback would show up in the list
        // below.
        Thread.sleep(300); idleUntil { true } // the retry's own failure, and no other
        assertEquals("show fail show fail show show fail", calls.joinToString(" ") { it.substringBefore(':') })
        // Refused connections post no Resource, so the count stays at the two from before.
        assertEquals(2, results.size)
    }

    @Test
    fun info() {
        signUp(email)
        var posted: String? = null
        // Records the payload of the user_info_updated bus event, which is expected to be the
        // e-mail.
        val sub = object { @Subscribe(tags = [Tag("user_info_updated")]) fun on(e: String) { posted = e } }
        RxBus.get().register(sub)
        repo.info().toBlocking().first()
        idleUntil { posted == email }
        RxBus.get().unregister(sub)
        assertTrue(AppStore.get().user!!.avatar!!.startsWith(panel.baseUrl + "avatar/"))
        // info also stores the notification in the notifications store.
        val n = KeyValueStore("notifications").getObject("notification", Notification::class.java)!!
        assertEquals(listOf("1", "2025-01-01 10:00:00"), listOf(n.id, n.time))
        // It also stores the subscription links in app_store, each built from the panel's base
        // URL, link/ and the user's sub token.
        val links = KeyValueStore("app_store").getObject("sub_links", SubLink::class.java)!!
        val base = panel.baseUrl + "link/" + panel.users[0].subToken
        assertEquals(listOf("$base?list=shadowrocket&extend=1", "$base?clash=1"), listOf(links.v2ray, links.clash))
        // Once target 3 is fetched, the clash link takes the sub/<token>/clash form instead.
        panel.config.addProperty("target", 3)
        RemoteConfig.fetchConfig().toBlocking().first()
        repo.info().toBlocking().first()
        val sent = KeyValueStore("app_store").getObject("sub_links", SubLink::class.java)!!
        assertEquals(panel.baseUrl + "sub/" + panel.users[0].subToken + "/clash", sent.clash)
    }

    @Test
    fun passwordsCaptchaInviteBalance() {
        signUp(email)
        repo.changePassword(UserEditor().also { it.oldPassword = "secret1"; it.password = "secret2" }).toBlocking().first()
        assertEquals("secret2", panel.users[0].password)
        repo.resetPassword(UserEditor().also { it.email = email }).toBlocking().first()
        assertNotNull(panel.resetCodes[email])
        // The captcha JSON's fields are forwarded as request parameters, as the seccode check
        // shows.
        repo.verifyCaptcha("""{"geetest_challenge":"c","geetest_validate":"v","geetest_seccode":"s"}""").toBlocking().first()
        assertEquals("s", params("api/v1/auth/captcha")["geetest_seccode"])

        // One payback under key 1. Its fourth value becomes back, and its last value, a timestamp
        // in seconds, becomes time.
        panel.paybacks[1] = mutableListOf(PanelServer.Payback("7", "10.00", "2", "1.00", 1_600_000_000))
        val invite = repo.getInvite().toBlocking().first()
        val item = invite.backList!!.single()
        assertEquals(listOf("INV1", "1.00"), listOf(invite.code, invite.backSum))
        // time is that timestamp times 1000, formatted as yyyy-MM-dd HH:mm in the default zone.
        assertEquals(listOf("7", "1.00", "2", SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(1_600_000_000_000))),
                listOf(item.id, item.back, item.userId, item.time))
        assertEquals(panel.baseUrl + "auth/register?code=INV1", repo.getShareUrl().toBlocking().first())
        panel.users[0].money = 12.5
        // A money value of 12.5 reads back with two decimals as 12.50 and is cached in AppStore.
        assertEquals("12.50", repo.getBalance().toBlocking().first())
        assertEquals("12.50", AppStore.get().balance)
    }

    @Test // tickets
    fun tickets() {
        signUp(email)
        repo.createTicket(TicketEditor().also { it.title = "T"; it.content = "C" }).toBlocking().first()
        // The new ticket is the only one, so single gives its id.
        val id = repo.getTickets().toBlocking().first().single().id
        repo.replyToTicket(TicketEditor().also { it.id = id; it.content = "R" }).toBlocking().first()
        val t = repo.getTicket(id).toBlocking().first()
        assertEquals(listOf("T", "C", Ticket.State.Open), listOf(t.title, t.content, t.status))
        // The panel's datetime is in seconds, while createDate holds it in milliseconds.
        assertEquals(panel.tickets[0].datetime * 1000, t.createDate.time)
        // The ticket's own content comes back as the first reply, before R.
        assertEquals(listOf("C", "R"), repo.getReplies(id).toBlocking().first().map { it.content })
        repo.closeTicket(id).toBlocking().first()
        assertEquals(Ticket.State.Closed, repo.getTicket(id).toBlocking().first().status)
    }
}
