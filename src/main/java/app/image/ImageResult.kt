package app.image

/** What a save gives JS: a code (0 on success), a message and, on success, the image's URI. */
class ImageResult(val code: Int, val message: String, val data: String?) {
    companion object {
        fun success(uri: String) = ImageResult(0, "success", uri)

        fun error(code: Int, message: String) = ImageResult(code, message, null)
    }
}
