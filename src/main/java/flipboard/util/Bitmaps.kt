package flipboard.util

import android.graphics.Bitmap
import java.io.File

private const val JPEG_QUALITY = 90

/**
 * Writes the bitmap to the file as a JPEG, replacing what the file held. Throws IOException when
 * the file cannot be written.
 */
fun saveBitmap(bitmap: Bitmap, file: File) {
    file.outputStream().use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
    }
}
