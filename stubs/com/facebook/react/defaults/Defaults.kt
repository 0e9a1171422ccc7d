// Stand-in for React Native's default (new architecture) delegate and entry point.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

object DefaultNewArchitectureEntryPoint {
    /** No Fabric renderer runs here. */
    val fabricEnabled: Boolean = false
}

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    @Suppress("UNUSED_PARAMETER") fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
