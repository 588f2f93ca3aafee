/*
 * Shows the shop as a web page at RemoteConfig.shopUrl, loaded with the signed-in user's cookies.
 * Loads start from view creation, the reload button, swipe refresh (only when the toolbar is
 * hidden) and RxBus sign-in events. All of them go through loadPageWithCookie, which does nothing
 * while signed out. When the shop page itself finishes loading, injected script hides its
 * sidebars.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.demo.AppConfig
import com.ralvovio.demo.R
import com.ralvovio.demo.SignInStatus
import com.ralvovio.demo.UserSession
import com.ralvovio.presentation.remote.RemoteConfig

class MainStorePageFragmentOld : ParentPlusWebFragment() {

    val viewCache = mutableMapOf<Int, View>()

    override fun getLayoutResId() = R.layout.fragment_main_store_page

    override fun onPageFinished(it: WebView, url: String) {
        super.onPageFinished(it, url)

        // Only an exact match of the shop URL gets the script, so other pages or redirected URLs
        // keep their sidebars.
        if (url == RemoteConfig.shopUrl) {
            // These calls rely on the loaded page defining the $ function.
            it.loadUrl("javascript:\$('.main-sidebar').hide()")
            it.loadUrl("javascript:\$('#sidebar-wrapper').hide()")
        }
    }

    //------------------------------------------------------------------------
    // overrides - activity dispatch
    //------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RxBus.get().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.get().unregister(this)
    }

    //------------------------------------------------------------------------
    // override - fragment dispatch
    //------------------------------------------------------------------------
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        (getCachedView(R.id.btnReload) as ImageView).setOnClickListener {
            loadPageWithCookie()
        }

        /**
         * 加载cookie
         */
        loadPageWithCookie()

        // With the toolbar hidden, the reload button disappears along with it, and swipe refresh
        // takes over reloading.
        if (!AppConfig.showToolbar) {
            (getCachedView(R.id.toolbar2) as Toolbar).visibility = View.GONE
            (getCachedView(R.id.btnReload) as ImageView).visibility = View.GONE
            setEnableSwipeRefresh(true)
            setOnSwipeRefreshListener {
                loadPageWithCookie()
            }
        }
    }

    /**
     * 加载cookie
     */
    private fun loadPageWithCookie() {
        // While signed out, the method returns early and leaves whatever page is already shown.
        if (!UserSession.getInstance().isSignedIn()) {
            return
        }

        val cookie = UserSession.getInstance().getCookieHeader()
        //开始把cookie通过head带过去
        val headers = mutableMapOf<String, String>()
        // The same cookie value is sent under both header-name casings.
        headers["cookie"] = cookie
        headers["Cookie"] = cookie
        // The web view's cookie store is cleared and then synced for the shop URL before loading,
        // so it carries only the current session's cookies.
        getWebView().clearCookies()
        getWebView().syncCookies(
            RemoteConfig.shopUrl,
            UserSession.getInstance().getCookies()
        )
        loadPage(
            RemoteConfig.shopUrl,
            headers
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    //------------------------------------------------------------------------
    // api
    //------------------------------------------------------------------------

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun getCachedView(id: Int): View? {
        // Same lookup as in the newer fragment: hits are cached and misses are looked up again.
        return viewCache[id] ?: (view?.findViewById<View?>(id))?.also {
            viewCache[id] = it
        }
    }

    //------------------------------------------------------------------------
    // logic
    //------------------------------------------------------------------------

    @Subscribe(tags = [Tag("sign_in_status_changed")], thread = EventThread.MAIN_THREAD)
    fun onSignStatusChanged(status: SignInStatus) {
        // Only a change to the User status reloads the page with fresh cookies.
        if (status == SignInStatus.User) {
            loadPageWithCookie()
        }
    }

}
