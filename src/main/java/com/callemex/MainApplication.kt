/*
 * Sets up the process: the React host loads one package holding NativeModulesModule, and onCreate
 * initialises BridgeHolder and starts ActivityTracker.
 */
package com.callemex

import android.app.Application
import app.bridge2.ActivityTracker
import app.bridge2.BridgeHolder
import com.callemex.nativemodules.NativeModulesModule
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class MainApplication : Application(), ReactApplication {
    /**
     * Built lazily, on first access rather than in onCreate.
     */
    override val reactHost: ReactHost by lazy {
        ReactHost(this, listOf(object : ReactPackage {
            override fun createNativeModules(reactContext: ReactApplicationContext) =
                listOf(NativeModulesModule(reactContext))
        }))
    }

    override fun onCreate() {
        super.onCreate()
        BridgeHolder.init(this)
        // Application.onCreate runs before any activity is created, so ActivityTracker sees each
        // onActivityCreated.
        registerActivityLifecycleCallbacks(ActivityTracker)
    }
}
