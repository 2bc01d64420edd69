/*
 * Robolectric tests that drive the ZALLANOR bridge as the page would. Each calls a bridge method,
 * then idles the main looper so the posted work runs. It then answers any permission request or
 * dialog and reads the javascript: URL the activity loaded last as the page's answer. The scanner
 * and activity tests also use the helpers at the top. answerPermissions must come after an idle,
 * because it reads the request that the posted work made.
 */
package com.zallanor.zima

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The two permissions StartBluetooth requests, in its order, since the bluetooth test compares
 * them as a list.
 */
val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

fun MainActivity.bridge() = shadowOf(webView()).getJavascriptInterface("ZALLANOR") as JsInterface

/** Answers the last permission request as the user would. */
fun MainActivity.answerPermissions(requestCode: Int, granted: Boolean) {
    // Reads the shadow's last request, so this must run after the code under test has asked.
    val perms = shadowOf(this).lastRequestedPermission.requestedPermissions
    // Granting in the shadow application first lets the app's later permission checks see the
    // grant; a denial grants nothing.
    if (granted) shadowOf(application).grantPermissions(*perms)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    onRequestPermissionsResult(requestCode, perms, IntArray(perms.size) { result })
    idle()
}

@RunWith(RobolectricTestRunner::class)
class JsInterfaceTest {
    @Test
    fun getLocationAnswersTheFixOrNothingWhenDenied() {
        val activity = launcher()
        // A second page, opened and closed again, must not take this page's answer.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        val locationManager = activity.getSystemService(LocationManager::class.java)
        // Enables GPS in the shadow location manager before any request is made.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        activity.bridge().GetLocation("denied")
        idle()
        activity.answerPermissions(Constants.LOCATION_PERMISSION_REQUEST_CODE, false)
        assertEquals("javascript:denied();", activity.loaded())

        activity.bridge().GetLocation("cb")
        idle()
        activity.answerPermissions(Constants.LOCATION_PERMISSION_REQUEST_CODE, true)
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.longitude = 8.54
        fix.latitude = 47.37
        fix.time = System.currentTimeMillis()
        // The shadow hands the fix to registered listeners, and the idle after it runs the posted
        // answer.
        shadowOf(locationManager).simulateLocation(fix)
        idle()
        val answer = activity.loaded()
        assertTrue(answer, answer.startsWith("javascript:cb({") && answer.endsWith("});"))
        // Strips the call around the object so the coordinates can be parsed; a delta of 0.0
        // demands exact values.
        val json = JSONObject(answer.removePrefix("javascript:cb(").removeSuffix(");"))
        assertEquals(8.54, json.getDouble("longitude"), 0.0)
        assertEquals(47.37, json.getDouble("latitude"), 0.0)
    }

    @Test
    fun aBetterFixIsNewerOrMoreAccurate() {
        val service = LocationService(RuntimeEnvironment.getApplication())
        // isBetterLocation is private, so it is reached by reflection: renaming it or changing its
        // parameters breaks this test at run time.
        val isBetter = LocationService::class.java
            .getDeclaredMethod("isBetterLocation", Location::class.java, Location::class.java)
        isBetter.isAccessible = true
        fun fix(provider: String, seconds: Long, metres: Float) =
            Location(provider).apply { time = seconds * 1000; accuracy = metres }
        // Every case is compared with one gps fix at 100 s with 50 m accuracy; fewer metres mean a
        // more accurate fix.
        fun better(fix: Location) = isBetter.invoke(service, fix, fix("gps", 100, 50f)) as Boolean

        // 190 s is 90 s newer, so it wins although it is 950 m less accurate.
        assertTrue(better(fix("network", 190, 1000f)))
        // 90 s older loses although it is 45 m more accurate.
        assertFalse(better(fix("gps", 10, 5f)))
        // 10 s older but 10 m more accurate wins, even from another provider.
        assertTrue(better(fix("network", 90, 40f)))
        // 30 s newer and 100 m less accurate still wins from the same provider.
        assertTrue(better(fix("gps", 130, 150f)))
        // The same time and accuracy from another provider loses.
        assertFalse(better(fix("network", 130, 150f)))
        // 250 m less accurate loses even from the same provider.
        assertFalse(better(fix("gps", 130, 300f)))
    }

    @Test
    fun actionSheetAnswersTheChosenOrCancelIndex() {
        val activity = launcher()
        val sheet = """{"title":"Machine","callback":"cb","buttons":
            [{"title":"Start"},{"title":"Stop"},{"title":"Cancel","style":"cancel"}]}"""
        activity.bridge().ShowActionSheet(sheet)
        idle()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Machine", shadowOf(menu).title)
        val items = menu.listView.adapter
        assertEquals(listOf("Start", "Stop", "Cancel"), (0 until items.count).map { items.getItem(it).toString() })
        shadowOf(menu).clickOnItem(1)
        // idle(1) also runs work posted up to one second ahead, not only work due now.
        idle(1)
        assertEquals("javascript:cb(1);", activity.loaded())

        activity.bridge().ShowActionSheet(sheet)
        idle()
        // Cancelling the sheet answers the index of the button styled cancel, which is 2 here.
        ShadowDialog.getLatestDialog().cancel()
        idle(1)
        assertEquals("javascript:cb(2);", activity.loaded())
    }

    @Test
    fun browseOpensTheInAppBrowser() {
        val activity = launcher()
        activity.bridge().Browse("https://example.org/help")
        idle()
        val browser = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(activity).nextStartedActivity)
            .setup().get()
        val webView = browser.findViewById<WebView>(R.id.webView)
        assertEquals("https://example.org/help", shadowOf(webView).lastLoadedUrl)

        val progress = browser.findViewById<ProgressBar>(R.id.progress)
        // Progress below 100 shows the bar with that value; 100 hides it.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(40, progress.progress)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progress.visibility)

        val client = shadowOf(webView).webViewClient
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(webView,
            "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fapp;end"))
        assertEquals("https://example.org/app", shadowOf(webView).lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;x.k=v;end")))
        assertFalse(browser.isFinishing)
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, -10, "unknown scheme", "zima://internal/dismiss-browse")
        assertTrue(browser.isFinishing)
    }

    @Test
    fun startBluetoothAsksForLocationThenTurnsTheAdapterOn() {
        val activity = launcher()
        @Suppress("DEPRECATION")
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Turned off first, so only the granted request below can have turned it on.
        shadowOf(adapter).setEnabled(false)
        activity.bridge().StartBluetooth()
        idle()
        assertEquals(LOCATION.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(adapter.isEnabled)
        activity.answerPermissions(Constants.BLUETOOTH_LOCATION_PERMISSION_REQUEST_CODE, true)
        // No second bridge call is made: the answer to the request alone turns the adapter on.
        assertTrue(adapter.isEnabled)
    }

    @Test
    fun loadingDialogShowsTheMessageOneAtATime() {
        val activity = launcher()
        activity.bridge().ShowLoading("Saving")
        idle()
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals("Saving", shadowOf(dialog).message)
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        activity.bridge().DismissLoading("")
        idle()
        assertFalse(dialog.isShowing)
    }
}
