package com.zallanor.zima

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The app's WebView; backAllowed (set by the page through the bridge) lets the back key go back in
 * the page's history.
 */
class ZimaWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    var backAllowed = true
}
