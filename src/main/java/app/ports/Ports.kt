package app.ports

/** Sends an event with its payload to the JS side. */
interface EventSink {
    fun send(event: String, payload: Map<String, String>)
}

/** Saves an image and gives its URI, or null. */
interface Gallery {
    suspend fun saveImage(name: String, bytes: ByteArray): String?
}

interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
}

/** Starts other apps. */
interface Launcher

interface Logger {
    fun log(message: String)
    fun warn(message: String)
    fun error(message: String)
}

/** Opens and closes the app's pages. */
interface Navigator {
    fun dispatchCode(code: Int)
    fun openReactPage(screen: String, paramsJson: String, stacked: Boolean)
    fun openWebPage(url: String, title: String, rawExtras: String)
    fun openNative(pageFlag: String, rawExtras: String)
}
