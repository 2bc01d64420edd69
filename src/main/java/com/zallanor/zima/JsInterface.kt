/*
 * Exposes the page's bridge calls, each queued with webView.post so they run in arrival order on
 * the UI thread. ShowLoading and DismissLoading share the one loading field. ScanQRCode and Browse
 * start activities, and GetLocation queues its callback name with LocationService. StartBluetooth
 * enables Bluetooth at once when both location permissions are held; otherwise it asks for them,
 * and MainActivity calls startBluetooth once they are granted.
 */
package com.zallanor.zima

import android.Manifest
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.webkit.JavascriptInterface

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 * The bridge the page calls as ZALLANOR. The page calls it on a background thread, so UI work is
 * posted to the main thread; answers reach the page through MainActivity.
 */
@Suppress("DEPRECATION")
class JsInterface(private val activity: MainActivity, private val webView: ZimaWebView) {
    /**
     * Holds at most one dialog, and is touched only inside posted blocks, so only on the UI
     * thread.
     */
    private var loading: ProgressDialog? = null

    @JavascriptInterface
    fun ShowLoading(message: String) {
        webView.post {
            // Without this, a second ShowLoading would drop its reference to the first dialog and
            // leave that dialog showing.
            loading?.dismiss()
            loading = ProgressDialog.show(activity, null, message)
        }
    }

    @JavascriptInterface
    fun DismissLoading(message: String) {
        webView.post {
            loading?.dismiss()
            loading = null
        }
    }

    @JavascriptInterface
    fun ScanQRCode(callback: String) {
        webView.post {
            val intent = Intent(activity, ScanQRCodeActivity::class.java)
            // The scanner returns this name in its result intent under the same key, as the
            // scanner test checks.
            intent.putExtra("callback", callback)
            activity.startActivityForResult(intent, Constants.SCAN_QRCODE_ACTIVITY_REQUEST_CODE)
        }
    }

    @JavascriptInterface
    fun GetLocation(callback: String) {
        webView.post {
            // The callback goes into a list reached through the class, not through the new
            // instance, so it is queued before getLocation runs.
            LocationService.callbacks.add(callback)
            LocationService(activity).getLocation()
        }
    }

    @JavascriptInterface
    fun ShowActionSheet(json: String) {
        webView.post { activity.setMenu(JSONObject(json)) }
    }

    @JavascriptInterface
    fun Browse(url: String) {
        webView.post {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("url", url)
            activity.startActivity(intent)
        }
    }

    @JavascriptInterface
    fun StartBluetooth() {
        webView.post {
            val perms = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            if (EasyPermissions.hasPermissions(activity, *perms)) {
                startBluetooth()
            } else {
                // MainActivity.onPermissionsGranted calls startBluetooth under this code.
                EasyPermissions.requestPermissions(
                    activity,
                    activity.getString(R.string.bluetooth_permission_hint),
                    Constants.BLUETOOTH_LOCATION_PERMISSION_REQUEST_CODE,
                    *perms
                )
            }
        }
    }

    fun startBluetooth() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // A device with no adapter gives null and nothing happens; an adapter that is already on
        // is left alone.
        if (adapter != null && !adapter.isEnabled) {
            adapter.enable()
        }
    }

    @JavascriptInterface
    fun SetBackAllowed(allowed: Boolean) {
        webView.post { webView.backAllowed = allowed }
    }
}
