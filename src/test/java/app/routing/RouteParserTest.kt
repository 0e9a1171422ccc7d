/*
 * Pins RouteParser.parseRoute for rn, native and web paths and for its error reasons, and pins
 * absoluteDelay.
 */
package app.routing

import org.junit.Assert.assertEquals
import org.junit.Test

class RouteParserTest {
    private fun parse(path: String, props: String?) = RouteParser.INSTANCE.parseRoute(path, props)

    @Test
    fun rnRouteTakesScreenAndStripsNeedBack() {
        // Empty segments around the rn screen are skipped, and needBack is removed from the props.
        // The string "true" also counts as true, while 1 does not.
        assertEquals(RouteResult.Rn("home", "{\"a\":1}", true), parse("/rn//home/", "{\"a\":1,\"needBack\":true}"))
        assertEquals(RouteResult.Rn("home", "{}", true), parse("rn/home", "{\"needBack\":\"true\"}"))
        assertEquals(RouteResult.Rn("home", "{}", false), parse("/rn/home", "{\"needBack\":1}"))
    }

    @Test
    fun rnPropsThatAreNotAnObjectPassThrough() {
        // Blank props become {}, while an array or broken JSON is kept as given, with needBack
        // false.
        assertEquals(RouteResult.Rn("home", "{}", false), parse("/rn/home", " "))
        assertEquals(RouteResult.Rn("home", "[1]", false), parse("/rn/home", "[1]"))
        assertEquals(RouteResult.Rn("home", "{oops", false), parse("/rn/home", "{oops"))
    }

    @Test
    fun nativeRouteKeepsRawProps() {
        assertEquals(RouteResult.Native("scan", "{x"), parse("/native/scan/", "{x"))
        assertEquals(RouteResult.Native("scan", ""), parse("/native/scan", null))
    }

    @Test
    fun webRouteTakesUrlAndTitleFromProps() {
        // With no props, the URL comes from the path, trimmed, with https: added when it starts
        // with //. A url in the props takes precedence over the path. Props that fail to parse
        // leave the path as the URL and are still passed on.
        assertEquals(RouteResult.Web("https://a.test/p", "", ""), parse("/web/ //a.test/p ", null))
        val props = "{\"url\":\"//b.test\",\"title\":\"T\",\"x\":1}"
        assertEquals(RouteResult.Web("https://b.test", "T", props), parse("/web/fallback", props))
        assertEquals(RouteResult.Web("fallback", "", "{bad"), parse("/web/fallback", "{bad"))
    }

    @Test
    fun badPathsGiveTheirReason() {
        assertEquals(RouteResult.Error("empty path"), parse(" ", null))
        assertEquals(RouteResult.Error("empty rn screen"), parse("/rn///", null))
        assertEquals(RouteResult.Error("empty native pageFlag"), parse("/native/", null))
        assertEquals(RouteResult.Error("unknown path scheme"), parse("/other/x", null))
    }

    @Test
    fun absoluteDelayIsAtLeastOne() {
        // Negative values flip sign and 0 becomes 1. Int.MIN_VALUE, whose negation overflows back
        // to itself, also yields 1.
        assertEquals(5, RouteParser.INSTANCE.absoluteDelay(-5))
        assertEquals(1, RouteParser.INSTANCE.absoluteDelay(0))
        assertEquals(1, RouteParser.INSTANCE.absoluteDelay(Int.MIN_VALUE))
    }
}
