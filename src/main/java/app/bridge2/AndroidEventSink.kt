/*
 * Forwards events with string payloads to the JavaScript side of a React Native app through the
 * device event emitter. send reads the current React context from the application's reactHost,
 * copies the payload into a WritableMap and emits it, and it logs any exception instead of
 * throwing.
 */
package app.bridge2

import app.ports.EventSink
import android.app.Application
import android.util.Log
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class AndroidEventSink(private val app: Application) : EventSink {
    override fun send(event: String, payload: Map<String, String>) {
        try {
            // Not a React Native application: nothing to emit to
            val reactApp = app as? ReactApplication ?: return
            val reactAppContext = reactApp.reactHost?.currentReactContext

            // Events sent before the React instance is active are dropped with a warning, not
            // queued for later.
            if (reactAppContext == null || !reactAppContext.hasActiveReactInstance()) {
                Log.w("AndroidEventSink", "emit: ReactContext not ready, event=$event")
                return
            }

            val params: WritableMap = Arguments.createMap()
            payload.forEach { (key, value) ->
                params.putString(key, value)
            }
            reactAppContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(event, params)
        } catch (e: Exception) {
            Log.e("AndroidEventSink", "emit failed: event=$event", e)
        }
    }
}
