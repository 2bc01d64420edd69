package com.zallanor.zima

import android.content.Intent
import android.net.Uri

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Not a test: starts the app under Robolectric as a user does and prints what its screen shows.
 * `mvn -q test -Dtest=Launch` starts it from the launcher; -Dlink=zima://machines/42 from a link,
 * -Daction=com.zallanor.zima.SCAN_QRCODE from the scan shortcut, -Dextras=key=value,… from a
 * notification tap.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val link = System.getProperty("link")
        val action = System.getProperty("action")
        val intent = when {
            link != null -> Intent(Intent.ACTION_VIEW, Uri.parse(link))
            action != null -> Intent(action)
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }
        System.getProperty("extras")?.split(",")?.forEach {
            intent.putExtra(it.substringBefore("="), it.substringAfter("="))
        }
        val activity = launch(intent)
        val webView = activity.webView()
        val url = activity.loaded()
        println("Loaded: " + url)
        println("User agent: " + webView.settings.userAgentString)
        println("Loading dialog shows: " + ShadowDialog.getLatestDialog()?.isShowing)
        // Robolectric's WebView loads nothing: finish the page as the WebView would.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        idle()
        println("Loading dialog shows once the page finished: " + ShadowDialog.getLatestDialog()?.isShowing)
    }
}

/** Starts the activity that the app's manifest resolves the intent to, as Android does. */
fun launch(request: Intent): MainActivity {
    val context = RuntimeEnvironment.getApplication()
    val intent = Intent(request).setPackage(context.packageName)
    val info = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
    intent.setClassName(info.packageName, info.name)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}
