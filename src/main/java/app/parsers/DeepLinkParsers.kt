package app.parsers

import android.net.Uri

/** The app's deep links: SCHEME://host?params. */
const val SCHEME = "callemex"

private fun queryOf(url: String, host: String): Map<String, String>? {
    val uri = Uri.parse(url)
    if (!SCHEME.equals(uri.scheme, true) || !host.equals(uri.host, true)) return null
    return uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
}

/** A wallet authorization's return link, callemex://wallet-auth?..., gives its parameters. */
object WalletAuthParser {
    fun parse(url: String): Map<String, String>? = queryOf(url, "wallet-auth")
}

/** A UCard return link, callemex://ucard-return?..., gives its parameters. */
object UCardReturnParser {
    fun parse(url: String): Map<String, String>? = queryOf(url, "ucard-return")
}
