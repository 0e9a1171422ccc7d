/*
 * Adapts Android services to the bridge's ports and passes them, with the caller's navigator and
 * event sink, to AppBridge.
 */
package app.bridge

import android.app.Application
import android.content.Context
import android.util.Log
import app.ports.EventSink
import app.ports.KeyValueStore
import app.ports.Launcher
import app.ports.Logger
import app.ports.Navigator

/** Builds the bridge on the app's SharedPreferences, MediaStore and android.util.Log. */
fun createAppBridge(application: Application, navigator: Navigator, eventSink: EventSink): AppBridge {
    // Every key shares this one preferences file, and MODE_PRIVATE limits it to this app.
    val prefs = application.getSharedPreferences("callemex_native_modules", Context.MODE_PRIVATE)
    val store = object : KeyValueStore {
        // The null default makes a missing key read as null, as KeyValueStore allows.
        override fun getString(key: String): String? = prefs.getString(key, null)
        override fun putString(key: String, value: String) {
            // apply() makes the value readable at once and writes it to disk in the background.
            prefs.edit().putString(key, value).apply()
        }
    }
    val logger = object : Logger {
        override fun log(message: String) { Log.i("AppBridge", message) }
        override fun warn(message: String) { Log.w("AppBridge", message) }
        override fun error(message: String) { Log.e("AppBridge", message) }
    }
    // The Launcher passed here is an object with no members.
    return AppBridge(store, MediaStoreGallery(application), object : Launcher {}, navigator, eventSink, logger)
}
