/*
 * Keeps navigation inside one WebView and swaps in a bundled network-error page when loading fails
 * or stalls. Link clicks are cancelled and reissued in the same view through loadUrl. For non-file
 * URLs, onPageStarted arms a 5-second timer that onPageFinished cancels; if the timer fires first,
 * the error page loads. Both a finished page and the error page call the activity's stopLoading.
 */
package com.zallanor.zima

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class CustomWebClient(private val activity: BaseActivity, private val webView: WebView) :
    WebViewClient() {
    /**
     * Returning true cancels WebView's default handling, and the request is reissued with loadUrl
     * so it stays in this view.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (request != null && view != null)
                view.loadUrl(request.url.toString())
        }
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url != null && view != null)
            view.loadUrl(url)
        return true
    }

    /**
     * Handler() binds to the looper of the thread that creates this client, and the timeout runs
     * on that thread.
     */
    private val handler = Handler()

    // Shows the error page when a remote page takes too long to finish loading
    private val loadingTimeout: Runnable = Runnable {
        displayReloadPage(webView)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (url != null && !url.startsWith("file://")) {
            handler.postDelayed(loadingTimeout, 5000)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        activity.stopLoading()
        if (url != null && !url.startsWith("file://")) {
            handler.removeCallbacks(loadingTimeout)
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        // A null request counts as the main frame, while failures of subresources such as images
        // leave the page in place.
        if (request?.isForMainFrame != false)
            displayReloadPage(view)
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?,
    ) {
        // This older overload carries no frame information, so any reported error shows the error
        // page.
        displayReloadPage(view)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A missing response counts as 0; only codes outside 100..599 for the main frame show
            // the error page, while others such as 404 keep the served page.
            val statusCode = errorResponse?.statusCode ?: 0

            if (request?.isForMainFrame != false && (statusCode < 100 || statusCode > 599)) {
                displayReloadPage(view)
                return
            }
        }
        super.onReceivedHttpError(view, request, errorResponse)
    }

    private fun displayReloadPage(view: WebView?) {
        val url = "file:///android_asset/network-error.html"
        activity.stopLoading()
        if (view != null)
            view.loadUrl(url)
    }
}
