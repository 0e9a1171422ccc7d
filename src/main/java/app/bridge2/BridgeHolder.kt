/*
 * Holds one process-wide AppBridge built with an Android navigator and event sink. init must run
 * before startDelayedInit or any read of bridge, because the lateinit property throws until it is
 * assigned.
 */
package app.bridge2

import android.app.Application
import app.bridge.AppBridge
import app.bridge.createAppBridge
import com.callemex.nativemodules.AndroidNavigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object BridgeHolder {
    lateinit var bridge: AppBridge
        private set

    /**
     * SupervisorJob keeps a failed launch from cancelling the shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun init(app: Application) {
        bridge = createAppBridge(
            app,
            navigator = AndroidNavigator(app),
            eventSink = AndroidEventSink(app),
        )
    }

    fun startDelayedInit() {
        scope.launch { bridge.onLaunch(timeoutMs = 1500) }
    }
}
