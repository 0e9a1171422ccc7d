/*
 * Saves image bytes into the device's shared picture collection through MediaStore and returns the
 * new entry's URI as a string, or null on failure. saveImage decodes on the IO dispatcher and
 * hands the Bitmap to writeBitmap, which inserts a row, streams PNG data into it and, on Android Q
 * and later, publishes it by clearing the pending flag.
 */
package app.bridge

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.ports.Gallery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MediaStoreGallery(
    private val context: Context
) : Gallery {
    override suspend fun saveImage(name: String, bytes: ByteArray): String? = withContext(Dispatchers.IO) {
        // Bytes that BitmapFactory cannot decode give null without touching MediaStore; whatever
        // the input format, the image is re-encoded as PNG.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@withContext null
        try {
            writeBitmap(name, bitmap)?.toString()
        } finally {
            bitmap.recycle()
        }
    }

    private fun writeBitmap(displayName: String, bitmap: Bitmap): Uri? {
        val resolver = context.contentResolver

        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/ExampleApp"
                )
                // Marks the entry pending so other apps do not see it until the write finishes.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        val uri = resolver.insert(collection, values) ?: return null
        val stream = try {
            resolver.openOutputStream(uri)
        } catch (_: Exception) {
            // A failed open removes the inserted row before giving up.
            runCatching { resolver.delete(uri, null, null) }
            return null
        } ?: return null

        try {
            // PNG is lossless, so the quality of 100 is ignored.
            val saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            if (!saved) {
                resolver.delete(uri, null, null)
                return null
            }
            stream.flush()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clearing reuses the ContentValues so the update changes only IS_PENDING, not the
                // name, type or path.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
        } catch (_: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            return null
        } finally {
            runCatching { stream.close() }
        }

        return uri
    }
}
