// The start: the stand-in panel server and the app from its manifest's launcher activity, under Robolectric.
// It does the host's part: starts that activity, follows each activity it opens, prints each screen it reaches
// and saves a PNG of it in target/screens. Run: mvn -q test -Dtest=Launcher
package com.ralvovio.demo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralvovio.presentation.remote.RemoteConfig
import com.ralvovio.stubs.panel.PanelServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun run() {
        val panel = PanelServer().start().also { it.usePanelHost() }
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var n = 0
        while (intent != null && n < 5) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            intent = Screens.next(if (n == 0) 20_000 else 5_000)
            Screens.show(activity, "${++n}-${cls.simpleName}")
        }
        println("== The app's panel host, from the stand-in's config: ${RemoteConfig.baseUrl} (stand-in at ${panel.baseUrl})")
        panel.stop()
    }
}

/** Idles the main looper until the app opens another activity, and prints and saves screens. */
object Screens {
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
