package app.config

import app.ports.KeyValueStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Store key of the config server's base URL, and the URL used without one. */
const val BASE_URL_KEY = "__env_base_url"
const val DEFAULT_BASE_URL = "https://config.callemex.com"

fun resolveBaseUrl(store: KeyValueStore): String =
    store.getString(BASE_URL_KEY)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL

/** The server answers {"data": {...}}: the data object is what gets cached; anything else gives null. */
fun parseConfigResponseData(body: String, json: Json): String? = try {
    ((json.parseToJsonElement(body) as? JsonObject)?.get("data") as? JsonObject)?.toString()
} catch (_: Exception) {
    null
}

/** The env config in force: the base URL, then the server's plain values as text. */
object RuntimeConfig {
    @Volatile
    private var values: Map<String, String> = emptyMap()

    fun reset(baseUrl: String) {
        values = mapOf("baseUrl" to baseUrl)
    }

    fun load(config: JsonObject, baseUrl: String) {
        values = mapOf("baseUrl" to baseUrl) + config.mapNotNull { (key, value) ->
            (value as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { key to it.content }
        }
    }

    fun toMap(): Map<String, String> = values
}
