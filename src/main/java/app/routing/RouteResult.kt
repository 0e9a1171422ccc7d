package app.routing

/**
 * What RouteParser makes of a path: a React page, a native page, a web page, or the reason it
 * matched none.
 */
sealed class RouteResult {
    data class Rn(val screen: String, val props: String, val needBack: Boolean) : RouteResult()

    data class Native(val flag: String, val props: String) : RouteResult()

    data class Web(val url: String, val title: String, val props: String) : RouteResult()

    data class Error(val reason: String) : RouteResult()
}
