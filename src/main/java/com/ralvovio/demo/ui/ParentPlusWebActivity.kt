package com.ralvovio.demo.ui

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ralvovio.demo.IdRes
import com.ralvovio.demo.LayoutRes

/**
 * A screen that is one WebView under a toolbar; links open inside it.
 */
abstract class ParentPlusWebActivity : ParentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_web)
        findViewById<WebView>(IdRes.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(IdRes.webView).webViewClient = WebViewClient()
    }

    fun loadUrl(url: String) {
        findViewById<WebView>(IdRes.webView).loadUrl(url)
    }
}
