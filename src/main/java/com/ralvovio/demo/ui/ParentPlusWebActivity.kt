/*
 * Sets the shared web layout during onCreate, so subclasses can call loadUrl from their init
 * hooks.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ralvovio.demo.R

/**
 * A screen that is one WebView under a toolbar; links open inside it.
 */
abstract class ParentPlusWebActivity : ParentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        // JavaScript is on for every page loaded here.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to a
        // browser.
        findViewById<WebView>(R.id.webView).webViewClient = WebViewClient()
    }

    fun loadUrl(url: String) {
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }
}
