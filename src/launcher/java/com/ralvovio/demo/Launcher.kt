// The start: the stand-in panel server and the app from its manifest's launcher activity, under Robolectric.
// It does the host's part: starts that activity, follows each activity it opens, prints each screen it reaches
// and saves a PNG of it in target/screens. Then it walks as a new user (sign-up, Mine, a plan, Mine's screens).
// Run: mvn -q test -Dtest=Launcher
package com.ralvovio.demo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralvovio.demo.ui.MainNewActivity
import com.ralvovio.demo.ui.SplashActivity
import com.ralvovio.presentation.remote.RemoteConfig
import com.ralvovio.stubs.panel.PanelServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun run() {
        val panel = PanelServer().start().also { it.usePanelHost() }
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val signUp = follow(launch)
        println("== The app's panel host, from the stand-in's config: ${RemoteConfig.baseUrl} (stand-in at ${panel.baseUrl})")
        // A new user's walk: sign up with the code the stand-in e-mails, open the app again, open Mine, buy the
        // first plan from its Plans row (with a balance the panel's admin gives), then open each of Mine's rows.
        val email = "demo@panel.test"
        mapOf(R.id.inputNickname to "Demo", R.id.inputUsername to email, R.id.inputPassword to "secret1")
            .forEach { (id, text) -> signUp.findViewById<EditText>(id).setText(text) }
        signUp.findViewById<View>(R.id.btnSendCode).performClick()
        Screens.until { panel.emailCodes[email] != null }
        // Nothing past the word: this is a note made of nine words only.
        signUp.findViewById<EditText>(R.id.inputCode).setText(panel.emailCodes[email])
        signUp.findViewById<View>(R.id.btnSubmit).performClick()
        Screens.until { signUp.isFinishing }
        panel.users.single().money = 50.0
        val main = follow(launch) as MainNewActivity
        main.findViewById<BottomNavigationView>(R.id.bottomNavigate).selectedItemId = R.id.actionAbout
        Screens.show(main, "${++n}-Mine")
        val mine = main.getCurrentFragment()!!.view!!
        mine.findViewById<View>(R.id.btnStore).performClick()
        val order = follow(Screens.next(2_000)).let { it.findViewById<View>(R.id.btnPurchase).performClick(); follow(Screens.next(2_000)) }
        order.findViewById<View>(R.id.btnPurchase).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick()
        Screens.until { order.isFinishing && mine.findViewById<TextView>(R.id.textEmail).text.isNotEmpty() }
        Screens.show(main, "${++n}-Mine-with-a-plan")
        for (row in listOf(R.id.btnOrders, R.id.btnNotifications, R.id.btnCustomerService, R.id.btnFeedback)) {
            mine.findViewById<View>(row).performClick()
            follow(Screens.next(2_000))
        }
        panel.stop()
    }

    private var n = 0

    /** Starts the activity, follows each activity it opens, and prints and saves each screen; returns the last. */
    private fun follow(first: Intent?): Activity {
        var intent = first
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Activity>
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            intent = Screens.next(if (activity is SplashActivity) 20_000 else 2_000)
            Screens.show(activity, "${++n}-${cls.simpleName}")
        }
        return activity!!
    }
}

/** Idles the main looper until the app opens another activity, and prints and saves screens. */
object Screens {
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    fun next(timeoutMillis: Long): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            app.nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    fun show(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").also { it.parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screen: ${activity.javaClass.simpleName} (${activity.title}) -> $file")
        texts(root).forEach { println("   $it") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty()) ->
            listOf("[${view.javaClass.simpleName}] ${view.text.ifEmpty { "(${view.hint})" }}")
        else -> emptyList()
    }
}
