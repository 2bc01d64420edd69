// Stands in for the QR scanner library's view (cn.bingoogolapple.qrcode), which no registry here
// serves: only the members ScanQRCodeActivity calls. It shows the back camera's preview, measures
// each preview frame's brightness and hands the frame to the subclass's decoder.
package cn.bingoogolapple.qrcode.core

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

@Suppress("DEPRECATION")
abstract class QRCodeView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs),
    SurfaceHolder.Callback, Camera.PreviewCallback {

    interface Delegate {
        fun onScanQRCodeSuccess(result: String?)
        fun onCameraAmbientBrightnessChanged(isDark: Boolean)
        fun onScanQRCodeOpenCameraError()
    }

    private var delegate: Delegate? = null
    private var camera: Camera? = null
    private var previewSize: Camera.Size? = null
    private var spotting = false

    init {
        holder.addCallback(this)
    }

    /** Decodes one NV21 preview frame; null when it holds no code. */
    protected abstract fun processData(data: ByteArray, width: Int, height: Int): String?

    fun setDelegate(delegate: Delegate) {
        this.delegate = delegate
    }

    fun startCamera() {
        if (camera != null) return
        val info = Camera.CameraInfo()
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
        }
        try {
            camera = id?.let { Camera.open(it) }
            camera?.apply {
                previewSize = parameters.previewSize
                setPreviewDisplay(holder)
                setPreviewCallback(this@QRCodeView)
                startPreview()
            }
        } catch (e: Exception) {
            stopCamera()
        }
        if (camera == null) delegate?.onScanQRCodeOpenCameraError()
    }

    /**
     * Only sets the flag that lets onPreviewFrame hand frames to processData, and nothing is
     * drawn, whereas the library's method also shows its scan box rectangle over the preview.
     */
    fun startSpotAndShowRect() {
        spotting = true
    }

    fun stopCamera() {
        spotting = false
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    fun onDestroy() {
        stopCamera()
        delegate = null
    }

    fun openFlashlight() = setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)

    fun closeFlashlight() = setFlashMode(Camera.Parameters.FLASH_MODE_OFF)

    private fun setFlashMode(mode: String) {
        val camera = camera ?: return
        val parameters = camera.parameters
        parameters.flashMode = mode
        camera.parameters = parameters
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val size = previewSize ?: return
        val pixels = size.width * size.height
        // The first width * height bytes of an NV21 frame are its luminance.
        var sum = 0L
        for (i in 0 until pixels) sum += data[i].toInt() and 0xff
        delegate?.onCameraAmbientBrightnessChanged(sum / pixels < DARK_BRIGHTNESS)

        if (!spotting) return
        val result = processData(data, size.width, size.height) ?: return
        spotting = false
        delegate?.onScanQRCodeSuccess(result)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.setPreviewDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    private companion object {
        const val DARK_BRIGHTNESS = 60
    }
}
