// Stand-in for React Native's UI manager helper. No surfaces render here, so no view has one.
package com.facebook.react.uimanager

import android.view.View

object UIManagerHelper {
    @JvmStatic
    fun getSurfaceId(view: View): Int = -1
}
