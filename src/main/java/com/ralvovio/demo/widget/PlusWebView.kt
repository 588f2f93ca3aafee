/*
 * Cookie helpers for the WebView. They go through the process-wide CookieManager, so they affect
 * every WebView in the app.
 */
package com.ralvovio.demo.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.WebView

/**
 * A WebView that can drop the stored cookies and set the session's cookies for a URL.
 */
class PlusWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    fun clearCookies() {
        CookieManager.getInstance().removeAllCookies(null)
    }

    fun syncCookies(url: String, cookies: List<String>) {
        cookies.forEach { CookieManager.getInstance().setCookie(url, it) }
        // flush writes the new cookies to storage at once instead of waiting for the manager's own
        // sync.
        CookieManager.getInstance().flush()
    }
}
