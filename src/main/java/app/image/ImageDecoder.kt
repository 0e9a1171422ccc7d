package app.image

import android.util.Base64

sealed class ImageData {
    class Image(val name: String, val bytes: ByteArray) : ImageData()

    class Failure(val code: Int, val message: String) : ImageData()
}

/**
 * Turns Base64 image data, bare or as a data URL, into a named image file of its MIME type. A data
 * URL's own type stands in for a blank one.
 */
object ImageDecoder {
    private val extensions = mapOf("image/png" to "png", "image/jpeg" to "jpg", "image/jpg" to "jpg", "image/webp" to "webp")

    fun decode(data: String, mime: String): ImageData {
        val header = data.substringBefore(',', "")
        val base64 = data.substringAfter(',').trim()
        if (base64.isEmpty()) return ImageData.Failure(1000, "empty image data")
        val type = mime.ifBlank { header.removePrefix("data:").substringBefore(';') }.trim().lowercase()
        val extension = extensions[type] ?: return ImageData.Failure(1002, "unsupported image type: $type")
        val bytes = try {
            Base64.decode(base64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return ImageData.Failure(1001, "invalid base64 data")
        }
        if (bytes.isEmpty()) return ImageData.Failure(1001, "invalid base64 data")
        return ImageData.Image("IMG_${System.currentTimeMillis()}.$extension", bytes)
    }
}
