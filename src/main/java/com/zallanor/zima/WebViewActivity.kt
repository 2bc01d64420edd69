package com.zallanor.zima

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import java.net.URISyntaxException

class WebViewActivity : BaseActivity() {

    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_webview)

        webView = findViewById(R.id.webView)
        progress = findViewById(R.id.progress)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {

                // Stays 0 once the bar is hidden, so the next page load starts from an empty bar.
                var value = 0

                // For example, 45 shows the bar at 45, while 99 or 100 hides it.
                if (newProgress >= 99) {
                    progress.visibility = View.GONE
                } else {
                    value = newProgress
                    progress.visibility = View.VISIBLE
                }

                // The animated setProgress overload exists only from API 24.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    progress.setProgress(value, true)
                } else {
                    progress.progress = value
                }
                super.onProgressChanged(view, newProgress)
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                webView: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // WebResourceRequest.url is only available from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null) {
                    val urlString = request.url.toString()
                    if (urlString.startsWith("intent://")) {
                        // A malformed intent URI becomes null and falls through to the default
                        // handling below.
                        val intent = try { Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME) } catch (e: URISyntaxException) { null }
                        if (intent != null) {
                            val newUrl = intent.getStringExtra("browser_fallback_url")
                            return if (webView != null && newUrl != null) {
                                webView.loadUrl(newUrl)
                                true
                            } else {
                                false
                            }
                        }
                    }
                }
                return super.shouldOverrideUrlLoading(webView, request)
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                    if (url != null && url.startsWith("intent://")) {
                        val intent = try { Intent.parseUri(url, Intent.URI_INTENT_SCHEME) } catch (e: URISyntaxException) { null }
                        if (intent != null) {
                            val newUrl = intent.getStringExtra("browser_fallback_url")
                            return if (webView != null && newUrl != null) {
                                webView.loadUrl(newUrl)
                                true
                            } else {
                                false
                            }
                        }
                    }
                }
                @Suppress("DEPRECATION")
                return super.shouldOverrideUrlLoading(webView, url)
            }

            override fun onReceivedError(
                webView: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // A null request turns into the text "null", which never matches the dismiss
                // address, so such errors go to the default handling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && handleError(request?.url.toString())) {
                    // Replaces the error page while finish() takes effect.
                    webView?.loadUrl("about:blank")
                } else {
                    super.onReceivedError(webView, request, error)
                }
            }

            override fun onReceivedError(
                webView: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                if (handleError(failingUrl)) {
                    webView?.loadUrl("about:blank")
                } else {
                    super.onReceivedError(webView, errorCode, description, failingUrl)
                }
            }

            // The dismiss address uses a scheme the WebView cannot load, so its load error serves
            // as the close signal. finish() closes the enclosing activity, and only an exact match
            // returns true.
            private fun handleError(url: String?) : Boolean {
                if (url != null && url == "zima://internal/dismiss-browse") {
                    finish()
                    return true
                }
                return false
            }
        }

        webView.settings.allowFileAccess = false
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.domStorageEnabled = true
        webView.settings.displayZoomControls = false

        // Without a "url" extra, the WebView stays empty.
        val url = intent.getStringExtra("url")
        if (url != null) {
            webView.loadUrl(url)
        }
    }

}
