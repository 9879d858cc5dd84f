/*
 * Encodes text as a square black-and-white QR bitmap, entirely on-device.
 */
package app.lilac.app

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

// --- QR rendering entirely on-device ---------------------------------------------------------

fun qrBitmap(content: String, size: Int = 720): Bitmap {
    // The margin hint of 1 shrinks the quiet zone to one module.
    val bits = QRCodeWriter().encode(
        content, BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.MARGIN to 1),
    )
    // Pixels are row-major: index i is column i % size and row i / size.
    val px = IntArray(size * size) { i ->
        if (bits[i % size, i / size]) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(px, size, size, Bitmap.Config.RGB_565)
}
