/*
 * Hosts a web app in a WebView and sends native results back to it by loading
 * "javascript:callback(args)" URLs on the view. onCreate configures the WebView, exposes
 * JsInterface to pages as "ZALLANOR" and picks the start page from the launching intent. Native
 * work finishes in activity-result, permission or context-menu callbacks, and each one routes its
 * result to a page callback name. Location results also arrive through the shared Instance
 * observable, which this activity observes from onCreate until onDestroy.
 */
package com.zallanor.zima

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.widget.Toast

import com.facebook.CallbackManager

import java.util.Observable
import java.util.Observer
import java.util.TimeZone

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

class MainActivity : BaseActivity(), EasyPermissions.PermissionCallbacks, Observer {

    /**
     * Set by the first back press when there is no page history left; a second press within 2000
     * ms exits.
     */
    private var doubleBackToExitPressedOnce = false
    private lateinit var webView: ZimaWebView
    private lateinit var jsInterface: JsInterface

    private val chromeClient = CustomChromeClient(this)
    val FBCallbackManager = CallbackManager.Factory.create()

    /**
     * Index of the first button styled "cancel", or -1; it is reported when the menu closes with
     * no selection.
     */
    private var cancelIndex: Int = -1
    /**
     * Id of the chosen menu item; it is reset to -1 after each report so that a later dismissal is
     * not read as a selection.
     */
    private var contextMenuSelected: Int = -1
    private val handler = Handler()
    private lateinit var contextMenu: JSONObject
    // Reports the chosen button index (or the cancel button if none was chosen) to the page
    private val contextMenuCallback = object : Runnable {
        override fun run() {
            // For example, callback "onMenu" with item 2 chosen gives "javascript:onMenu(2);".
            // With nothing chosen and no cancel button, the page gets -1, and a missing callback
            // name becomes "noop".
            val js = "javascript:%s(%d);".format(
                contextMenu.optString("callback", "noop"),
                if (contextMenuSelected > -1) contextMenuSelected else cancelIndex
            )
            webView.post { webView.loadUrl(js) }
            contextMenuSelected = -1
        }
    }

    /**
     * Process-wide observable; setChanged must come first, because Observable.notifyObservers does
     * nothing unless the changed flag is set.
     */
    object Instance : Observable() {
        fun update(arg: Any?) {
            setChanged()
            super.notifyObservers(arg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Paired with deleteObserver in onDestroy so that a destroyed activity stops getting
        // location updates.
        Instance.addObserver(this)

        webView = findViewById(R.id.webView)
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.webViewClient = CustomWebClient(this, webView)
        webView.webChromeClient = chromeClient

        val deviceInfo = String.format(
            "ZIMA/%s Android/%s Model/%s TZ/%s Locale/%s",
            BuildConfig.VERSION_NAME,
            Build.VERSION.RELEASE,
            Build.MODEL,
            TimeZone.getDefault().id,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                resources.configuration.locales.get(0).toString()
            else
                resources.configuration.locale.toString()
        )
        webView.settings.userAgentString =
            webView.settings.userAgentString + " " + deviceInfo
        webView.settings.allowFileAccess = true
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.domStorageEnabled = true
        webView.settings.displayZoomControls = false
        // The interface must be added before the first loadUrl so that the initial page can
        // already call it.
        jsInterface = JsInterface(this, webView)
        webView.addJavascriptInterface(jsInterface, "ZALLANOR")
        webView.loadUrl(getUrl())
        // The loading indicator stays up until stopLoading dismisses it.
        jsInterface.ShowLoading("")
    }

    override fun onDestroy() {
        Instance.deleteObserver(this)
        super.onDestroy()
    }

    override fun stopLoading() {
        super.stopLoading()
        jsInterface.DismissLoading("")
    }

    /**
     * Checks in priority order: a deep link path, then the scan action, then any extras; otherwise
     * it returns the bare base page.
     */
    private fun getUrl(): String {
        var url = "https://app.vendor.example/html/"

        // A deep link path names a machine page
        val path = intent.data?.path?.removePrefix("/")
        // For example, the path "/abc" becomes "machines/abc".
        if (!path.isNullOrBlank()) {
            url += "machines/$path"
            return url
        }

        if (intent.action == "com.zallanor.zima.SCAN_QRCODE") {
            url += "scan-qrcode"
            return url
        }

        // An empty but non-null extras bundle still leads to the notification page, with "{}"
        // encoded in the fragment.
        if (intent.extras == null) {
            return url
        }

        url += "process-notifications/"

        // Notification extras are passed to the page as JSON in the fragment
        val bundle = JSONObject()
        // The !! holds because extras was checked for null just above.
        for (k in intent.extras?.keySet()!!) {
            bundle.put(k, intent.extras?.get(k))
        }
        val bundleString = Uri.encode(bundle.toString())
        url += "#$bundleString"

        return url
    }

    override fun onBackPressed() {
        // Goes back in page history only when the view's backAllowed flag is set and there is
        // history to go back to.
        if (webView.backAllowed && webView.canGoBack()) {
            webView.goBack()
            return
        }

        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }

        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, getString(R.string.back_again), Toast.LENGTH_SHORT).show()
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

    /**
     * Only JSONObject arguments are treated as location results; anything else is ignored.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is JSONObject) {
            replyLocation(arg)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarded before any request-code checks so that the Facebook SDK sees every result.
        FBCallbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled scans, or scans that return no data, send nothing to the page.
        if (requestCode == Constants.SCAN_QRCODE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            replyQRCode(data)
        } else if (requestCode == Constants.FILE_CHOOSER_ACTIVITY_REQUEST_CODE) {
            // The chrome client gets file chooser results even when they are cancelled, since
            // resultCode is not checked here.
            chromeClient.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        if (requestCode == Constants.LOCATION_PERMISSION_REQUEST_CODE) {
            LocationService(this).getLocation()
        } else if (requestCode == Constants.BLUETOOTH_LOCATION_PERMISSION_REQUEST_CODE) {
            jsInterface.startBluetooth()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (requestCode == Constants.LOCATION_PERMISSION_REQUEST_CODE) {
            // A denied request still answers the waiting page callback, with no arguments.
            replyLocation(null)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions then calls onPermissionsGranted or onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun replyLocation(obj: JSONObject?) {
        // Takes the next pending callback name; if none is waiting, nothing is sent.
        val callback = LocationService.callbacks.poll()
        callback?.apply {
            // A null result calls the callback with no arguments, e.g. "javascript:cb();";
            // otherwise the JSON text becomes its argument.
            val js = if (obj == null) "javascript:%s();".format(callback)
                     else "javascript:%s(%s);".format(callback, obj.toString())
            webView.post { webView.loadUrl(js) }
        }
    }

    private fun replyQRCode(data: Intent) {
        val result = data.getStringExtra("result")
        val callback = data.getStringExtra("callback")
        var js: String
        // A missing or empty result calls the callback with no arguments; a non-empty one is
        // wrapped as {"content": result}.
        if (result != null && result.isNotEmpty()) {
            val obj = JSONObject()
            obj.put("content", result)
            js = "javascript:%s(%s);".format(callback, obj.toString())
            webView.post { webView.loadUrl(js) }
        } else {
            js = "javascript:%s();".format(callback)
            webView.post { webView.loadUrl(js) }
        }
    }

    /**
     * Registration is undone in onContextMenuClosed, so each call registers again before opening
     * the menu.
     */
    fun setMenu(obj: JSONObject) {
        contextMenu = obj
        registerForContextMenu(webView)
        openContextMenu(webView)
    }

    override fun onCreateContextMenu(
            menu: ContextMenu?,
            v: View?,
            menuInfo: ContextMenu.ContextMenuInfo?) {

        super.onCreateContextMenu(menu, v, menuInfo)
        // Reset on every build so that a cancel index from an earlier menu is not reused.
        cancelIndex = -1
        if (menu == null || v == null) {
            return
        }
        val buttons = contextMenu.optJSONArray("buttons")
        for (i in 0 until buttons.length()) {
            val item = buttons.getJSONObject(i)
            // Each item's id and order equal its array index, and that index is the number the
            // page receives back.
            menu.add(0, i, i, item.optString("title"))
            if (cancelIndex == -1 && item.optString("style") == "cancel")
                cancelIndex = i
        }
        val title: String = contextMenu.optString("title")
        // Skips blank titles and the literal text "null".
        if (title.isNotBlank() && title != "null") {
            menu.setHeaderTitle(title)
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        contextMenuSelected = item.itemId
        return super.onContextItemSelected(item)
    }

    override fun onContextMenuClosed(menu: Menu) {
        super.onContextMenuClosed(menu)
        unregisterForContextMenu(webView)
        // Replaces any pending report with one that runs 100 ms later, so each close sends a
        // single answer to the page.
        handler.removeCallbacks(contextMenuCallback)
        handler.postDelayed(contextMenuCallback, 100)
    }
}
