/*
 * Lets pages in a WebView pick an image from the device. Each file-chooser entry point stores the
 * page's callback in one of two fields and launches a system chooser for image content under
 * FILE_CHOOSER_ACTIVITY_REQUEST_CODE. The result must then be passed to onActivityResult. It
 * delivers the chosen URI or URIs, or null on cancel, to the pending callback and clears it. The
 * single-URI field serves the openFileChooser overloads, and the array field serves
 * onShowFileChooser.
 */
package com.zallanor.zima

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

class CustomChromeClient(private val context: AppCompatActivity) : WebChromeClient() {
    private var uploadMessage: ValueCallback<Uri>? = null
    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null

    fun openFileChooser(valueCallback: ValueCallback<Uri>) {
        uploadMessage = valueCallback
        openImageChooserActivity()
    }

    /**
     * The unchecked cast relies on the caller passing a URI callback; acceptType is ignored
     * because the chooser always asks for images.
     */
    @Suppress("UNCHECKED_CAST")
    fun openFileChooser(valueCallback: ValueCallback<*>, acceptType: String) {
        uploadMessage = valueCallback as ValueCallback<Uri>
        openImageChooserActivity()
    }

    override fun openFileChooser(
        valueCallback: ValueCallback<Uri>,
        acceptType: String,
        capture: String
    ) {
        uploadMessage = valueCallback
        openImageChooserActivity()
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        uploadMessageAboveL = filePathCallback
        openImageChooserActivity()
        // Returning true tells WebView that this client will answer filePathCallback, which
        // onActivityResultAboveL does even when the pick is cancelled.
        return true
    }

    private fun openImageChooserActivity() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        context.startActivityForResult(
            Intent.createChooser(i, "Image Chooser"),
            Constants.FILE_CHOOSER_ACTIVITY_REQUEST_CODE
        )
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != Constants.FILE_CHOOSER_ACTIVITY_REQUEST_CODE) return
        if (uploadMessage == null && uploadMessageAboveL == null) return

        // A cancelled pick or missing data yields null, which still releases the page's pending
        // request.
        var result = if (data == null || resultCode != Activity.RESULT_OK) null else data.data

        // The array callback takes priority: if both are set, only it is answered and the
        // single-URI callback stays pending.
        if (uploadMessageAboveL != null) {
            onActivityResultAboveL(requestCode, resultCode, data)

        } else if (uploadMessage != null) {
            uploadMessage!!.onReceiveValue(result)
            uploadMessage = null
        }
    }

    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (uploadMessageAboveL == null) return

        var results: Array<Uri>? = null
        if (resultCode == Activity.RESULT_OK && intent != null) {
            val dataString = intent.dataString
            val clipData = intent.clipData
            if (clipData != null) {

                // Multiple selections arrive as clip data, one URI per item.
                results = Array(clipData.itemCount) { i: Int ->
                    clipData.getItemAt(i).uri
                }
            }
            // A single selected file takes precedence over the clip data
            if (dataString != null) {
                results = arrayOf(Uri.parse(dataString))
            }

        }

        // results stays null on cancel, and clearing the field afterwards keeps a stored callback
        // from being answered twice.
        uploadMessageAboveL?.onReceiveValue(results)
        uploadMessageAboveL = null
    }
}
