/*
 * Shared test helpers and tests of MainActivity on Robolectric, whose WebView loads nothing. Each
 * test sends an intent through launch, feeds the WebView client's callbacks by hand and reads the
 * last URL handed to loadUrl. The tests fix where each kind of start lands under HOME. They also
 * cover how file picks, the back key and load errors are answered, and check that a loading dialog
 * shows until the page finishes.
 */
package com.zallanor.zima

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

import java.util.concurrent.TimeUnit

/**
 * Every start URL is this prefix, either alone or with a path appended, as the route tests show.
 */
const val HOME = "https://app.vendor.example/html/"
const val ERROR_PAGE = "file:///android_asset/network-error.html"

fun MainActivity.webView(): ZimaWebView = findViewById(R.id.webView)

/**
 * Also holds the JavaScript answers, which go through loadUrl as javascript: URLs, so it shows the
 * latest answer to the page.
 */
fun MainActivity.loaded(): String = shadowOf(webView()).lastLoadedUrl

/**
 * With seconds above zero, the looper clock moves ahead that far and delayed tasks due by then
 * run; with 0, only tasks due now run.
 */
fun idle(seconds: Long = 0) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

/** The JSON that a process-notifications URL carries, URI-encoded, in its fragment. */
fun notificationData(url: String): JSONObject {
    // %7B is the encoded {, so the fragment must open a JSON object.
    assertTrue(url, url.startsWith(HOME + "process-notifications/#%7B"))
    return JSONObject(Uri.decode(url.substringAfter('#')))
}

fun launcher() = launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))

/** A GET request as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherOpensTheWebAppWithTheBridgeAndLoadingDialog() {
        val activity = launcher()
        val webView = activity.webView()
        assertEquals(HOME, activity.loaded())
        assertTrue(
            webView.settings.userAgentString,
            webView.settings.userAgentString
                .matches(Regex(".* ZIMA/1\\.5\\.1 Android/15 Model/\\S+ TZ/\\S+ Locale/en_US"))
        )
        assertTrue(shadowOf(webView).getJavascriptInterface("ZALLANOR") is JsInterface)
        // The loading dialog shows from launch until onPageFinished below.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        shadowOf(webView).webViewClient.onPageFinished(webView, HOME)
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun machineLinkOpensTheMachinePage() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("zima://machines/42")))
        assertEquals(HOME + "machines/42", activity.loaded())
    }

    @Test
    fun scanShortcutOpensTheScanPage() {
        val activity = launch(Intent("com.zallanor.zima.SCAN_QRCODE"))
        assertEquals(HOME + "scan-qrcode", activity.loaded())
    }

    @Test
    fun notificationExtrasGoToThePageAsJson() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("machine", "42").putExtra("type", "a b")
        // Extras without a link or an action send the page to process-notifications, and "a b"
        // survives the encoding.
        val extras = notificationData(launch(intent).loaded())
        assertEquals("42", extras.getString("machine"))
        assertEquals("a b", extras.getString("type"))
    }

    @Test
    fun fileInputGetsThePickedImages() {
        val activity = launcher()
        val webView = activity.webView()
        var answer: Array<Uri>? = null
        fun pick(result: Int, data: Intent?) {
            // Reset to an empty array, so a null afterwards can only come from the chooser's
            // answer.
            answer = arrayOf()
            shadowOf(webView).webChromeClient
                .onShowFileChooser(webView, ValueCallback { answer = it }, Params())
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Constants.FILE_CHOOSER_ACTIVITY_REQUEST_CODE, request.requestCode)
            assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
            // Delivers the result to onActivityResult under the chooser's request code.
            shadowOf(activity).receiveResult(request.intent, result, data)
        }
        val a = Uri.parse("content://images/1")
        val b = Uri.parse("content://images/2")

        pick(Activity.RESULT_OK, Intent().setData(a))
        assertEquals(listOf(a), answer!!.toList())

        val clip = ClipData.newRawUri(null, a)
        clip.addItem(ClipData.Item(b))
        // Several picks arrive as clip data and are answered in clip order.
        pick(Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf(a, b), answer!!.toList())

        pick(Activity.RESULT_CANCELED, null)
        assertNull(answer)
    }

    @Test
    fun backKeyGoesBackInTheAllowedHistoryElseLeavesOnASecondPressWithin2s() {
        val activity = launcher()
        val webView = activity.webView()
        // While the page allows back and has history, the back key goes back in the page.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        activity.bridge().SetBackAllowed(false)
        idle()
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // Once back is disallowed, a press only shows a toast and the activity stays.
        assertEquals(activity.getString(R.string.back_again), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // Two seconds pass, so the next press counts as a first press again.
        idle(2)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadErrorsBadStatusesAndSlowPagesShowTheErrorPage() {
        val activity = launcher()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient

        @Suppress("DEPRECATION")
        client.onReceivedError(webView, -2, "host lookup", HOME)
        assertEquals(ERROR_PAGE, activity.loaded())

        webView.loadUrl(HOME)
        // Errors for subresources leave the page as it is.
        client.onReceivedError(webView, request(HOME + "logo.png", mainFrame = false), null)
        client.onReceivedHttpError(webView, request(HOME + "logo.png", mainFrame = false), null)
        assertEquals(HOME, activity.loaded())
        client.onReceivedHttpError(webView, null, WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertEquals(HOME, activity.loaded())
        // A 404 with no request kept the page; with both request and response null, the error page
        // loads.
        client.onReceivedHttpError(webView, null, null)
        assertEquals(ERROR_PAGE, activity.loaded())

        webView.loadUrl(HOME)
        client.onPageStarted(webView, HOME, null)
        client.onPageFinished(webView, HOME)
        // A finished page stays even though six seconds pass.
        idle(6)
        assertEquals(HOME, activity.loaded())
        client.onPageStarted(webView, HOME, null)
        idle(4)
        assertEquals(HOME, activity.loaded())
        // Five seconds after onPageStarted with no finish, the error page replaces the page.
        idle(1)
        assertEquals(ERROR_PAGE, activity.loaded())
    }

    private class Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }
}
