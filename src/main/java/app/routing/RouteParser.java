/*
 * Turns a route path plus an optional JSON props string into a RouteResult: Error, Rn screen,
 * Native page flag, or Web URL. The path is first given a leading slash, then dispatched on its
 * /rn/, /native/ or /web/ prefix, matched case-sensitively. Props are parsed with one shared
 * lenient Json instance that ignores unknown keys. Malformed props never fail a route; they fall
 * back to the raw string, or to "{}" when blank.
 */
package app.routing;

import kotlin.text.StringsKt;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonBuilder;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import kotlin.Unit;

import kotlin.collections.MapsKt;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

public final class RouteParser {
    /**
     * Set in the static initializer with ignoreUnknownKeys turned on.
     */
    private static final Json json;

    public static final RouteParser INSTANCE = new RouteParser();

    private RouteParser() {
    }

    private static Unit ignoreUnknownKeys(JsonBuilder jsonBuilder) {
        jsonBuilder.setIgnoreUnknownKeys(true);
        return Unit.INSTANCE;
    }

    static {
        json = JsonKt.Json(Json.Default, RouteParser::ignoreUnknownKeys);
    }

    public final int absoluteDelay(int delay) {
        // Returns the magnitude but at least 1, so -5 gives 5 and 0 gives 1; Math.abs leaves
        // Integer.MIN_VALUE negative, so that value also becomes 1.
        return RangesKt.coerceAtLeast(Math.abs(delay), 1);
    }

    public final RouteResult parseRoute(String path, String props) {
        Intrinsics.checkNotNullParameter(path, "path");
        if (StringsKt.isBlank(path)) {
            return new RouteResult.Error("empty path");
        }
        if (!StringsKt.startsWith(path, "/", false)) {
            // For example "rn/Home" becomes "/rn/Home".
            path = '/' + path;
        }
        if (StringsKt.startsWith(path, "/rn/", false)) {
            // Slashes are trimmed from both ends, so "/rn//Home/" yields "Home", while "/rn/a/b"
            // keeps "a/b".
            String screen = StringsKt.trim(StringsKt.substringAfter(path, "/rn/", path), '/');
            if (StringsKt.isBlank(screen)) {
                return new RouteResult.Error("empty rn screen");
            }
            boolean needBack = false;
            try {
                // Null or blank props parse as an empty object.
                JsonElement element = json.parseToJsonElement(props != null && !StringsKt.isBlank(props) ? props : "{}");
                if (!(element instanceof JsonObject)) {
                    // A JSON value that is not an object, such as an array, is forwarded unchanged
                    // and needBack stays false.
                    props = props != null && !StringsKt.isBlank(props) ? props : "{}";
                } else {
                    Map<String, JsonElement> mutableMap = MapsKt.toMutableMap((JsonObject) element);
                    // needBack is removed so it is not forwarded as a prop; the boolean true or
                    // the string "true" both set it, so {"needBack":"true","id":1} gives needBack
                    // true and props {"id":1}.
                    JsonElement needBackElement = mutableMap.remove("needBack");
                    needBack = needBackElement instanceof JsonPrimitive primitive && (Intrinsics.areEqual(JsonElementKt.getBooleanOrNull(primitive), true) || (primitive.isString() && Intrinsics.areEqual(primitive.getContent(), "true")));
                    // Re-serialized from the parsed map, so the original spacing and formatting
                    // are not kept.
                    props = new JsonObject(mutableMap).toString();
                }
            } catch (Exception e) {
                // Invalid JSON is forwarded as given and needBack stays false.
                props = props != null && !StringsKt.isBlank(props) ? props : "{}";
            }
            return new RouteResult.Rn(screen, props, needBack);
        }
        if (StringsKt.startsWith(path, "/native/", false)) {
            String flag = StringsKt.trim(StringsKt.substringAfter(path, "/native/", path), '/');
            if (StringsKt.isBlank(flag)) {
                return new RouteResult.Error("empty native pageFlag");
            }
            // Native props are passed through unparsed, with null turned into an empty string.
            return new RouteResult.Native(flag, props == null ? "" : props);
        }
        if (!StringsKt.startsWith(path, "/web/", false)) {
            return new RouteResult.Error("unknown path scheme");
        }
        // The text after /web/ is whitespace-trimmed and used as the fallback URL.
        String url = StringsKt.trim(StringsKt.substringAfter(path, "/web/", path)).toString();
        String title = "";
        try {
            JsonElement element = json.parseToJsonElement(props != null && !StringsKt.isBlank(props) ? props : "{}");
            if (element instanceof JsonObject) {
                JsonPrimitive primitive;
                String content;
                JsonElement titleElement = ((JsonObject) element).get("title");
                // getJsonPrimitive throws on an object or array value; the empty catch below
                // absorbs that and keeps whatever title and url were already set.
                if (titleElement == null || (primitive = JsonElementKt.getJsonPrimitive(titleElement)) == null || (content = primitive.getContent()) == null) {
                    content = "";
                }
                title = content;
                JsonElement urlElement = ((JsonObject) element).get("url");
                if (urlElement == null || (primitive = JsonElementKt.getJsonPrimitive(urlElement)) == null || (content = primitive.getContent()) == null) {
                    content = "";
                }
                // A non-blank url in props overrides the one taken from the path.
                url = !StringsKt.isBlank(content) ? content : url;
            }
        } catch (Exception e) {
        }
        // Protocol-relative URLs get an explicit https scheme
        if (StringsKt.startsWith(url, "//", false)) {
            url = "https:" + url;
        }
        String webProps = "";
        // Web props keep the raw string, not the parsed copy; null becomes empty.
        if (props != null) {
            webProps = props;
        }
        return new RouteResult.Web(url, title, webProps);
    }
}
