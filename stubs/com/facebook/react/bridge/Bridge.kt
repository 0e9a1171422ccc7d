// Stand-in for React Native's bridge types (com.facebook.react.bridge): maps that can be read back,
// promises, the React context that holds the native modules and receives the events sent to JS.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

open class WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    fun putString(key: String, value: String?) { values[key] = value }
    fun putInt(key: String, value: Int) { values[key] = value }
    fun putNull(key: String) { values[key] = null }
    fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = WritableMap()
}

interface Promise {
    fun resolve(value: Any?)
}

interface NativeModule {
    fun getName(): String
    fun invalidate()
}

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

open class ReactContext(base: Context) : ContextWrapper(base) {
    private var modules: List<NativeModule> = emptyList()
    private var active = false

    /** Each event sent to JS, in order: its name and payload. */
    val emittedEvents: MutableList<Pair<String, Any?>> = CopyOnWriteArrayList()

    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            emittedEvents += eventName to data
        }
    }

    fun initialize(nativeModules: List<NativeModule>) {
        modules = nativeModules
        active = true
    }

    fun destroyInstance() {
        active = false
        modules.forEach { it.invalidate() }
    }

    fun hasActiveReactInstance(): Boolean = active

    /**
     * getJSModule ignores the interface it is given and returns the recording emitter, unlike
     * React Native, which returns the requested JS module.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getJSModule(moduleInterface: Class<T>): T = emitter as T

    fun <T : NativeModule> getNativeModule(moduleInterface: Class<T>): T? =
        modules.filterIsInstance(moduleInterface).firstOrNull()
}

class ReactApplicationContext(base: Context) : ReactContext(base)

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    open fun getConstants(): MutableMap<String, Any>? = null

    override fun invalidate() {}
}
