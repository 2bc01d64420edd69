// Stands in for the QR scanner library's zxing view (cn.bingoogolapple.qrcode), which no registry
// here serves: it decodes the preview frames of QRCodeView with the served com.google.zxing:core.
package cn.bingoogolapple.qrcode.zxing

import android.content.Context
import android.util.AttributeSet
import cn.bingoogolapple.qrcode.core.QRCodeView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class ZXingView(context: Context, attrs: AttributeSet?) : QRCodeView(context, attrs) {
    private val reader = QRCodeReader()

    override fun processData(data: ByteArray, width: Int, height: Int): String? {
        val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
        return try {
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            null
        } finally {
            reader.reset()
        }
    }
}
