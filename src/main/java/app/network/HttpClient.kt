package app.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

/** Non-2xx answers throw, so a failed fetch never reaches the cache. */
fun createHttpClient(): HttpClient = HttpClient(OkHttp) { expectSuccess = true }
