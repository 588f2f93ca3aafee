/*
 * Common base of every screen: it adds optional keep-screen-on, a loading spinner added on first
 * use, toasts, keyboard hiding and a sign-in gate, and it implements PageView so presenters can
 * drive the loading state. Setup runs in a fixed order: onCreate applies the window flag, the
 * subclass sets its content, then onPostCreate shows the spinner if wanted and calls onInit before
 * initView.
 */
package com.ralvovio.demo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ralvovio.demo.PageView
import com.ralvovio.demo.Router
import com.ralvovio.demo.UserSession

/**
 * Base of every screen. The init hooks run once onCreate is done, so they see the layout the
 * subclass set there.
 */
abstract class ParentActivity : AppCompatActivity(), PageView {
    /**
     * Returns this activity, for code that needs an Activity-typed reference.
     */
    val activity: Activity
        get() = this
    /**
     * Created on the first showLoading and reused after that; null until then.
     */
    private var loading: ProgressBar? = null

    open fun onInit(savedInstanceState: Bundle?) {}

    open fun initView(bundle: Bundle?) {}

    open fun hasLoadingOverlay(): Boolean = false

    open fun keepScreenOn(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asked during super.onCreate, before the rest of a subclass's onCreate runs, so the
        // answer must not depend on state set there.
        if (keepScreenOn()) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The spinner is added here, after setContentView, so it sits on top of the subclass
        // layout.
        if (hasLoadingOverlay()) showLoading()
        onInit(savedInstanceState)
        initView(savedInstanceState)
    }

    // Works before onCreate too, as dialogs and adapters need this activity itself.
    fun appContext(): Context = this

    fun onboardingIntent(): Intent = Intent(this, SignUpActivity::class.java)

    fun showToast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

    fun showToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    fun showError(msg: String) = showToast(msg)

    override fun showLoading() {
        val bar = loading ?: ProgressBar(this).also {
            loading = it
            // Added to the content frame, centered at wrap-content size (-2); later calls only
            // make it visible again.
            findViewById<ViewGroup>(android.R.id.content).addView(it, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        }
        bar.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        loading?.visibility = View.GONE
    }

    /**
     * Hides the spinner first; a null message shows no toast.
     */
    override fun onFailure(msg: String?) {
        hideLoading()
        msg?.let { showToast(it) }
    }

    /**
     * Uses the window's root token, so it works whichever view has focus.
     */
    fun hideKeyboard() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    // Runs block for a signed-in user; anyone else is sent to the sign-up screen.
    fun withUserInfo(block: () -> Unit) {
        // Signed in means a cookie is stored; the sign-up screen is started from the app context.
        if (UserSession.getInstance().isSignedIn()) block() else Router.instance.toOnboarding(onboardingIntent())
    }
}
