/*
 * Runs a full-screen QR scanner and hands its outcome back to the caller as an activity result.
 * onCreate wires the scanning view to this activity as its delegate and sets up a flashlight
 * toggle. Every onStart checks the camera permission through EasyPermissions and starts the camera
 * only once it is granted; onStop stops it again. A successful scan, a camera error, a back press
 * and a denied permission all finish with RESULT_OK, carrying the scanned text (null except on
 * success) and the caller's "callback" extra.
 */
package com.zallanor.zima

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class ScanQRCodeActivity : AppCompatActivity(), QRCodeView.Delegate, EasyPermissions.PermissionCallbacks {

    lateinit var mZXingView: ZXingView
    /**
     * Kept for the life of the activity, so start() can turn the light back on after a stop and
     * restart, and so the button stays visible while the light is on.
     */
    var flashLightOn = false
    lateinit var btnFlashLight: Button


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_scan_qrcode)

        mZXingView = findViewById(R.id.zxingview)
        mZXingView.setDelegate(this)

        btnFlashLight = findViewById(R.id.flashlight_button)
        // Stays hidden until onCameraAmbientBrightnessChanged reports a dark scene.
        btnFlashLight.visibility = View.GONE
        btnFlashLight.setOnClickListener {
            if (flashLightOn) {
                mZXingView.closeFlashlight()
                btnFlashLight.setText(R.string.turn_on_flashlight)
                flashLightOn = false
            } else {
                mZXingView.openFlashlight()
                btnFlashLight.setText(R.string.turn_off_flashlight)
                flashLightOn = true
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start because onStop stops the camera, so a return to the screen rechecks
        // the permission and restarts scanning.
        requestPermissions()
    }

    override fun onBackPressed() {
        // Back still reports RESULT_OK, but with a null "result".
        setResult(null)
        super.onBackPressed()
    }

    private fun requestPermissions() {
        if (EasyPermissions.hasPermissions(this, android.Manifest.permission.CAMERA)) {
            start()
        } else {
            // The user's answer comes back through onRequestPermissionsResult, which routes it to
            // onPermissionsGranted or onPermissionsDenied.
            EasyPermissions.requestPermissions(this, getString(R.string.camera_permission_hint),
                Constants.CAMERA_PERMISSION_REQUEST_CODE, android.Manifest.permission.CAMERA)
        }
    }

    private fun start() {
        mZXingView.startCamera()
        mZXingView.startSpotAndShowRect()
        if (flashLightOn) mZXingView.openFlashlight()
    }

    /**
     * The String? parameter makes setResult(null) resolve here rather than to the framework's Int
     * overload. Callers tell success from cancel only by whether "result" is null, and "callback"
     * is copied from the launching intent.
     */
    private fun setResult(result:String?) {
        val intent = Intent()
        intent.putExtra("result", result)
        intent.putExtra("callback", getIntent().getStringExtra("callback"))
        setResult(Activity.RESULT_OK, intent)
    }

    override fun onStop() {
        mZXingView.stopCamera()
        super.onStop()
    }

    override fun onDestroy() {
        mZXingView.onDestroy()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding here is what lets EasyPermissions call the callbacks below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        setResult(null)
        finish()
        // When the user has chosen not to be asked again, only the system settings screen can
        // grant the camera.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Only this request code starts the camera.
        if (requestCode == Constants.CAMERA_PERMISSION_REQUEST_CODE) {
            start()
        }
    }

    override fun onScanQRCodeSuccess(result: String?) {
        setResult(result)
        finish()
    }

    override fun onScanQRCodeOpenCameraError() {
        setResult(null)
        finish()
    }

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
        // With the light on, the button stays visible even in bright scenes, so the light can
        // still be switched off.
        btnFlashLight.visibility = if (flashLightOn || isDark) View.VISIBLE else View.GONE
    }
}
