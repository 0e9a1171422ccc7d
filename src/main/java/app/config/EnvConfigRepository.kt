/*
 * Caches the app's remote configuration as raw JSON in a key-value store and loads it into
 * RuntimeConfig. refresh fetches base URL plus CONFIG_PATH and caches the parsed data. readEnv
 * loads that cache, and clearEnv blanks it; both of them and refresh need baseUrl, which is
 * re-resolved from the store on every access.
 */
package app.config

import app.ports.KeyValueStore
import app.ports.Logger
import app.network.createHttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class EnvConfigRepository(
    private val store: KeyValueStore,
    private val logger: Logger,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val baseUrl: String get() = resolveBaseUrl(store)

    fun clearEnv() {
        // An empty string stands for no cache, since readEnv treats blank input like a missing
        // key.
        store.putString(ENV_CACHE_KEY, "")
        RuntimeConfig.reset(baseUrl)
    }

    fun readEnv(): Map<String, String> {
        val base = baseUrl
        val raw = store.getString(ENV_CACHE_KEY)
        // Blank, non-object or unparseable cache all fall back to a reset, so readEnv always
        // returns a map.
        if (raw.isNullOrBlank()) {
            RuntimeConfig.reset(base)
            return RuntimeConfig.toMap()
        }
        return try {
            val root = json.parseToJsonElement(raw)
            if (root !is JsonObject) {
                RuntimeConfig.reset(base)
                RuntimeConfig.toMap()
            } else {
                RuntimeConfig.load(root, base)
                RuntimeConfig.toMap()
            }
        } catch (_: Exception) {
            RuntimeConfig.reset(base)
            RuntimeConfig.toMap()
        }
    }

    suspend fun refresh() {
        val httpClient = createHttpClient()
        try {
            // trimEnd keeps a single slash: a base ending in '/' is joined to "/api/app/config"
            // without doubling it.
            val url = "${baseUrl.trimEnd('/')}$CONFIG_PATH"
            val response: HttpResponse = httpClient.get(url)
            val body = response.bodyAsText()
            val data = parseConfigResponseData(body, json)
            // A null parse result leaves the previous cache untouched.
            if (data != null) {
                store.putString(ENV_CACHE_KEY, data)
            }
        } catch (e: Exception) {
            logger.log("EnvConfigRepository.refresh failed: ${e.message}")
        } finally {
            // A client is created per call and closed here on success or failure.
            httpClient.close()
        }
    }

    private companion object {
        // Store key under which the raw config payload is cached
        const val ENV_CACHE_KEY = "__env_config"
        const val CONFIG_PATH = "/api/app/config"
    }
}
