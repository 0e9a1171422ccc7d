// Stand-in for react-native-screens' Screen view and ScreenFragment's coalescing key.
package com.swmansion.rnscreens

import android.content.Context
import android.widget.FrameLayout
import com.facebook.react.uimanager.events.EventDispatcher

open class Screen(context: Context) : FrameLayout(context) {
    var reactEventDispatcher: EventDispatcher? = null
}

class ScreenFragment {
    companion object {
        /** Transition progress events at the start, the end and in between coalesce apart. */
        fun coalescingKey(progress: Float): Short = when (progress) {
            0f -> 0
            1f -> 1
            else -> 2
        }
    }
}
