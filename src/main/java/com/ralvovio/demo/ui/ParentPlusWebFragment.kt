/*
 * Inflates the subclass layout and sets up its web view with JavaScript on and a client that stops
 * the refresh spinner when a page finishes. Views are found through getCachedView, which
 * subclasses may override to cache them, so every helper needs the view to exist. onPageFinished
 * is the hook subclasses override to act on finished pages.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralvovio.demo.R
import com.ralvovio.demo.widget.PlusWebView

/**
 * A page that shows a web page (ids webView and swipeRefresh in getLayoutResId()). Swipe to
 * refresh is off until setEnableSwipeRefresh(true).
 */
abstract class ParentPlusWebFragment : ParentFragment() {
    /**
     * Must contain a PlusWebView with id webView and a SwipeRefreshLayout with id swipeRefresh, or
     * the casts below throw.
     */
    abstract fun getLayoutResId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutResId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before any refresh listener is set, so a pull cannot start a refresh until a
        // subclass enables it.
        setEnableSwipeRefresh(false)
        getWebView().settings.javaScriptEnabled = true
        getWebView().webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Stops the spinner whatever started the load, then passes the event on.
                swipeRefresh().isRefreshing = false
                this@ParentPlusWebFragment.onPageFinished(view, url)
            }
        }
    }

    open fun onPageFinished(view: WebView, url: String) {}

    /**
     * Null before the view is made or after it is destroyed; the casting helpers then throw.
     */
    open fun getCachedView(id: Int): View? = view?.findViewById(id)

    fun getWebView() = getCachedView(R.id.webView) as PlusWebView

    private fun swipeRefresh() = getCachedView(R.id.swipeRefresh) as SwipeRefreshLayout

    fun setEnableSwipeRefresh(enabled: Boolean) {
        swipeRefresh().isEnabled = enabled
    }

    fun setOnSwipeRefreshListener(listener: () -> Unit) {
        // Wrapped so a Kotlin lambda works; it runs when the user pulls down while refresh is
        // enabled.
        swipeRefresh().setOnRefreshListener { listener() }
    }

    fun loadPage(url: String, headers: Map<String, String>) {
        // The headers are sent with this request only, not with later navigation.
        getWebView().loadUrl(url, headers)
    }
}
