/*
 * Robolectric tests of the QR scanner. Each starts from the bridge's ScanQRCode request and builds
 * ScanQRCodeActivity from that intent on a shadow camera. It pushes NV21 preview frames into the
 * scanner view, then hands the finished activity's result back to MainActivity to read the page's
 * answer. The tests cover a decoded code, three ways of finishing without one, and the torch
 * button shown on dark frames.
 */
package com.zallanor.zima

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.view.View
import android.widget.Button

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers

/** Bytes of a 640 x 480 NV21 frame, the shadow camera's preview size: luminance, then chroma. */
const val NV21_640_480 = 640 * 480 * 3 / 2

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class ScanQRCodeActivityTest {
    private lateinit var main: MainActivity
    private lateinit var request: Intent

    @Before
    fun askTheBridgeToScan() {
        // The scanner view opens only a back-facing camera, so one is registered before the
        // activity starts.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        main = launcher()
        main.bridge().ScanQRCode("cb")
        idle()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(Constants.SCAN_QRCODE_ACTIVITY_REQUEST_CODE, started.requestCode)
        request = started.intent
        assertEquals(ScanQRCodeActivity::class.java.name, request.component!!.className)
    }

    private fun scan(cameraGranted: Boolean = true): ScanQRCodeActivity {
        // Granting before the build lets the scanner open the camera without asking.
        if (cameraGranted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(ScanQRCodeActivity::class.java, request).setup().get()
    }

    /**
     * The view keeps its camera in a private field, read here by reflection.
     */
    private val ScanQRCodeActivity.camera get() = ReflectionHelpers.getField<Camera>(mZXingView, "camera")

    private fun ScanQRCodeActivity.showFrame(frame: ByteArray) = shadowOf(camera).invokePreviewCallback(frame)

    /** Answers MainActivity with the scanner's result, as Android does when it finishes. */
    private fun ScanQRCodeActivity.answer(): String {
        assertTrue(isFinishing)
        val result = shadowOf(this).resultIntent
        assertEquals("cb", result.getStringExtra("callback"))
        shadowOf(main).receiveResult(request, shadowOf(this).resultCode, result)
        idle()
        return main.loaded()
    }

    @Test
    fun aScannedCodeAnswersThePage() {
        val codes = QRCodeWriter().encode("zima://machines/42", BarcodeFormat.QR_CODE, 400, 400)
        // 0x80 is neutral chroma; every luminance byte is then written below.
        val frame = ByteArray(NV21_640_480) { 0x80.toByte() }
        for (y in 0 until 480) for (x in 0 until 640) {
            // The 400 x 400 code is centred: (640 - 400) / 2 = 120 and (480 - 400) / 2 = 40; black
            // is 0 and white is 0xff.
            val black = x in 120 until 520 && y in 40 until 440 && codes[x - 120, y - 40]
            // Luminance is row-major, so pixel (x, y) is byte y * 640 + x.
            frame[y * 640 + x] = if (black) 0 else 0xff.toByte()
        }
        val activity = scan()
        activity.showFrame(frame)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Android's org.json writes each / as \/ in the answer.
        assertEquals("javascript:cb({\"content\":\"zima:\\/\\/machines\\/42\"});", activity.answer())
    }

    @Test
    fun aDeniedPermissionABrokenCameraOrBackAnswerNothing() {
        val denied = scan(cameraGranted = false)
        // -1 is PackageManager.PERMISSION_DENIED.
        denied.onRequestPermissionsResult(Constants.CAMERA_PERMISSION_REQUEST_CODE,
            arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertNull(shadowOf(denied).resultIntent.getStringExtra("result"))
        assertEquals("javascript:cb();", denied.answer())

        // With no camera registered, the view reports an open error and the scanner finishes at
        // once.
        ShadowCamera.clearCameraInfo()
        val broken = scan()
        assertTrue(broken.isFinishing)
        assertNull(shadowOf(broken).resultIntent.getStringExtra("result"))

        // A new CameraInfo faces back, because CAMERA_FACING_BACK is 0, so this camera opens.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val back = scan()
        assertFalse(back.isFinishing)
        back.onBackPressed()
        assertTrue(back.isFinishing)
        assertNull(shadowOf(back).resultIntent.getStringExtra("result"))
    }

    @Test
    fun darkFramesShowTheFlashlightButtonThatSwitchesTheTorch() {
        val activity = scan()
        val button = activity.findViewById<Button>(R.id.flashlight_button)
        val camera = activity.camera
        assertEquals(View.GONE, button.visibility)
        // An all-zero frame averages luminance 0, under the view's dark threshold of 60.
        activity.showFrame(ByteArray(NV21_640_480))
        assertEquals(View.VISIBLE, button.visibility)

        button.performClick()
        // The flash mode is read back from the shadow camera's parameters.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        assertEquals(activity.getString(R.string.turn_off_flashlight), button.text)
        button.performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
        assertEquals(activity.getString(R.string.turn_on_flashlight), button.text)
    }
}
