/*
 * Gives a caller one entry point for storage, navigation, image saving, deep links, push topics
 * and environment config, passing each call to an injected port or helper. Most methods catch
 * their own exceptions, log them and return a fallback value instead of rethrowing. Deep-link
 * parsing and push messages both send events back out through the EventSink. onLaunch runs
 * start-up in order: a time-bounded config refresh, then a config read, then the push service
 * start.
 */
package app.bridge

import app.config.EnvConfigRepository
import app.config.RuntimeConfig
import app.image.ImageData
import app.image.ImageDecoder
import app.image.ImageResult
import app.parsers.UCardReturnParser
import app.parsers.WalletAuthParser
import app.ports.EventSink
import app.ports.Gallery
import app.ports.KeyValueStore
import app.ports.Launcher
import app.ports.Logger
import app.ports.Navigator
import app.push.PushLog
import app.push.PushService
import app.routing.RouteParser
import app.routing.RouteResult
import kotlinx.coroutines.withTimeoutOrNull

class AppBridge(
    private val store: KeyValueStore,
    private val gallery: Gallery,
    private val launcher: Launcher,
    private val navigator: Navigator,
    private val events: EventSink,
    private val logger: Logger
) {
    private val envConfig = EnvConfigRepository(store, logger)
    /**
     * Push messages are forwarded to the event sink as "onPushMessage", with the topic and payload
     * in a map.
     */
    private val pushService = PushService { topic, payload ->
        events.send("onPushMessage", mapOf("topic" to topic, "payload" to payload))
    }

    fun getStoredString(key: String): String {
        return try {
            // A missing key and a failed read both yield the empty string, so callers cannot tell
            // them apart from a stored empty value.
            store.getString(key) ?: ""
        } catch (e: Exception) {
            logger.error("get failed: ${e.message}")
            ""
        }
    }

    fun storeValue(key: String, value: String): Boolean {
        return try {
            store.putString(key, value)
            // True means only that putString returned without throwing.
            true
        } catch (e: Exception) {
            logger.error("put failed: ${e.message}")
            false
        }
    }

    fun goBack(delay: Int) {
        try {
            navigator.dispatchCode(RouteParser.INSTANCE.absoluteDelay(delay))
        } catch (e: Exception) {
            logger.error("goBack failed: ${e.message}")
        }
    }

    fun jumpPage(path: String, extras: String) {
        try {
            // Each route kind maps to one navigator call; an Error result is only logged with the
            // original path, so no page opens.
            when (val result = RouteParser.INSTANCE.parseRoute(path, extras)) {
                is RouteResult.Rn -> navigator.openReactPage(
                    result.screen,
                    result.props,
                    result.needBack
                )

                is RouteResult.Web -> navigator.openWebPage(result.url, result.title, result.props)
                is RouteResult.Native -> navigator.openNative(
                    result.flag,
                    result.props
                )

                is RouteResult.Error -> logger.warn("jumpPage: ${result.reason}, path=$path")
            }
        } catch (e: Exception) {
            logger.error("jumpPage failed: ${e.message}")
        }
    }

    suspend fun saveBase64Image(data: String, mime: String): ImageResult {
        return try {
            // Decoder failures pass their own code and message through, while both gallery
            // failures, a null URI and a thrown error, report code 1003.
            when (val decoded = ImageDecoder.decode(data, mime)) {
                is ImageData.Failure -> ImageResult.error(decoded.code, decoded.message)
                is ImageData.Image -> {
                    val uri = gallery.saveImage(decoded.name, decoded.bytes)
                    if (uri == null) {
                        ImageResult.error(1003, "unable to create image")
                    } else {
                        ImageResult.success(uri)
                    }
                }
            }
        } catch (error: Throwable) {
            logger.error("saveBase64Image failed: ${error.message}")
            ImageResult.error(1003, error.message ?: "unable to create image")
        }
    }

    fun openUCard(extras: String) {
        logger.warn("openUCard: stub, extras=$extras")
    }

    fun openUCardStore() {
        logger.warn("openUCardStore: stub")
    }

    fun isUCardInstalled(): Boolean {
        logger.warn("isUCardInstalled: stub")
        return false
    }

    fun handleDeepLink(url: String): Boolean {
        return try {
            // Wallet-auth links are tried before UCard-return links; the return inside let exits
            // handleDeepLink itself, so the first parser that recognises the URL sends its event
            // and wins.
            WalletAuthParser.parse(url)?.let { params ->
                events.send("onWalletAuthorizeReturn", params)
                return true
            }
            UCardReturnParser.parse(url)?.let { params ->
                events.send("onUCardReturn", params)
                return true
            }
            // False when neither parser recognises the URL, and also when parsing or sending
            // throws.
            false
        } catch (e: Exception) {
            logger.error("handleDeepLink failed: ${e.message}")
            false
        }
    }

    fun subscribe(topic: String) {
        try {
            pushService.subscribe(topic)
        } catch (e: Exception) {
            // Push failures go to PushLog rather than the injected logger.
            PushLog.log("subscribe failed: ${e.message}")
        }
    }

    fun unsubscribe(topic: String) {
        try {
            pushService.unsubscribe(topic)
        } catch (e: Exception) {
            PushLog.log("unsubscribe failed: ${e.message}")
        }
    }

    fun clearEnvConfigCache() {
        try {
            envConfig.clearEnv()
        } catch (e: Exception) {
            logger.warn("clearEnvConfigCache failed: ${e.message}")
        }
    }

    fun getEnvConfig(): Map<String, String> {
        return try {
            envConfig.readEnv()
        } catch (e: Exception) {
            logger.error("getEnvConfig failed: ${e.message}")
            // On a read failure the caller still gets a map, built from RuntimeConfig instead of
            // the repository.
            RuntimeConfig.toMap()
        }
    }

    suspend fun onLaunch(timeoutMs: Long) {
        try {
            // Only the refresh is time-bounded. A refresh past the bound is given up, and the config
            // read and the push start that follow still run.
            withTimeoutOrNull(timeoutMs) {
                refreshEnvConfig()
            }
            getEnvConfig()
            // Push starts last; the refresh and the read both catch their own failures, so neither
            // stops it.
            pushService.start()
        } catch (e: Exception) {
            logger.warn("onLaunch failed: ${e.message}")
        }
    }

    suspend fun refreshEnvConfig() {
        try {
            envConfig.refresh()
        } catch (e: Exception) {
            logger.warn("refreshEnvConfig failed: ${e.message}")
        }
    }
}
