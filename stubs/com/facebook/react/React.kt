// Stand-in for React Native's activity, host and package types (com.facebook.react). React Native's
// runtime (a JS engine and native libraries) cannot run on this JVM: the host here starts a React
// "instance" that is just a ReactApplicationContext with the app's native modules, and records the
// pages (surfaces) loaded into it, so that the project's code around it runs.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

interface ReactApplication {
    val reactHost: ReactHost?
}

/** A page loaded into the host: its main component, launch options and activity. */
class ReactSurface(val moduleName: String, val launchOptions: Bundle?, val activity: Activity)

class ReactHost(private val application: Application, private val packages: List<ReactPackage>) {
    var currentReactContext: ReactContext? = null
        private set
    val surfaces = mutableListOf<ReactSurface>()

    /** Starts the React instance when none runs, then shows the page in it. */
    fun loadApp(activity: Activity, moduleName: String, launchOptions: Bundle?): ReactSurface {
        if (currentReactContext == null) {
            val context = ReactApplicationContext(application)
            context.initialize(packages.flatMap { it.createNativeModules(context) })
            currentReactContext = context
        }
        return ReactSurface(moduleName, launchOptions, activity).also { surfaces += it }
    }

    fun unloadApp(surface: ReactSurface) {
        surfaces.remove(surface)
    }

    /** The instance is destroyed once no page is left in it. */
    fun onHostDestroy() {
        if (surfaces.isEmpty()) {
            currentReactContext?.destroyInstance()
            currentReactContext = null
        }
    }
}

class ReactDelegate(
    private val activity: Activity,
    private val reactHost: ReactHost,
    private val mainComponentName: String,
    private val launchOptions: Bundle?,
) {
    private var surface: ReactSurface? = null

    fun loadApp() {
        surface = reactHost.loadApp(activity, mainComponentName, launchOptions)
    }

    fun unloadApp() {
        surface?.let(reactHost::unloadApp)
        surface = null
    }

    fun onHostDestroy() {
        unloadApp()
        reactHost.onHostDestroy()
    }
}

open class ReactActivityDelegate(private val activity: ReactActivity, private val mainComponentName: String) {
    private var reactDelegate: ReactDelegate? = null

    open fun getLaunchOptions(): Bundle? = null

    fun getReactDelegate(): ReactDelegate? = reactDelegate

    open fun onCreate() {
        val host = (activity.application as ReactApplication).reactHost ?: return
        reactDelegate = ReactDelegate(activity, host, mainComponentName, getLaunchOptions()).also { it.loadApp() }
    }

    open fun onDestroy() {
        reactDelegate?.onHostDestroy()
    }
}

abstract class ReactActivity : AppCompatActivity() {
    private lateinit var delegate: ReactActivityDelegate

    protected abstract fun createReactActivityDelegate(): ReactActivityDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate = createReactActivityDelegate()
        delegate.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::delegate.isInitialized) delegate.onDestroy()
    }

    /** No JS handles back here, so back always takes the default path. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        invokeDefaultOnBackPressed()
    }

    open fun invokeDefaultOnBackPressed() {
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }
}
