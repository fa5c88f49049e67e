/*
 * Shows the page at the intent's extra_url in a full-screen WebView with JavaScript on, titled
 * from extra_title; with no url the view stays blank.
 */
package com.beltelin.stbd

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the H5 page at extra_url, titled extra_title.
 */
class H5Activity : AppCompatActivity() {
    /**
     * Title and content are set before loading, so the page loads into the view already on screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("extra_title")
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        intent.getStringExtra("extra_url")?.let { webView.loadUrl(it) }
    }
}
