package app.routing;

import text.StringEncoder;

import json.Json;
import json.JsonBuilder;
import json.JsonElement;
import json.JsonElementKt;
import json.JsonKt;
import json.JsonObject;
import json.JsonPrimitive;

import units.Unit;

import collections.MapsKt;

import java.util.Map;

import kotlin.jvm.functions.Function1;

import intrinsics.Intrinsics;

import ranges.RangesKt;

/**
 * Turns a route path plus JSON props into an rn, native or web result, or an Error naming the
 * reason.
 */
public final class RouteParser {
    private static final Json json;

    public static final RouteParser INSTANCE = new RouteParser();

    private RouteParser() {
    }

    private static final Unit json$lambda$1$lambda$0(JsonBuilder jsonBuilder) {
        Intrinsics.checkNotNullParameter(jsonBuilder, "$this$Json");
        // Unknown keys in props are ignored rather than failing the parse.
        jsonBuilder.setIgnoreUnknownKeys(true);
        return Unit.INSTANCE;
    }

    static {
        json = JsonKt.Json$default(null, new Function1() {
            @Override
            public final Object invoke(Object obj) {
                return RouteParser.json$lambda$1$lambda$0((JsonBuilder) obj);
            }
        }, 1, null);
    }

    /**
     * Returns the magnitude, at least 1: -5 gives 5, 0 gives 1, and Integer.MIN_VALUE, whose abs
     * stays negative, gives 1.
     */
    public final int absoluteDelay(int i) {
        return RangesKt.coerceAtLeast(Math.abs(i), 1);
    }

    public final RouteResult parseRoute(String path, String props) {
        Intrinsics.checkNotNullParameter(path, "path");
        if (StringEncoder.isBlank(path)) {
            return new RouteResult.Error("empty path");
        }
        if (!StringEncoder.startsWith$default(path, "/", false, 2, (Object) null)) {
            // A missing leading slash is added, so "rn/home" matches like "/rn/home".
            path = '/' + path;
        }
        if (StringEncoder.startsWith$default(path, "/rn/", false, 2, (Object) null)) {
            // Surrounding slashes are trimmed: "/rn//home/" gives "home".
            String screen = StringEncoder.trim(StringEncoder.substringAfter(path, "/rn/"), '/');
            if (StringEncoder.isBlank(screen)) {
                return new RouteResult.Error("empty rn screen");
            }
            boolean needBack = false;
            try {
                // Null or blank props are parsed as "{}".
                JsonElement element = json.parseToJsonElement(props != null && !StringEncoder.isBlank(props) ? props : "{}");
                if (!(element instanceof JsonObject)) {
                    // Valid JSON that is not an object is passed on unchanged.
                    props = props != null && !StringEncoder.isBlank(props) ? props : "{}";
                } else {
                    Map mutableMap = MapsKt.toMutableMap((JsonObject) element);
                    // needBack is removed from the props passed on. It is true only for boolean
                    // true or the string "true".
                    JsonElement needBackElement = (JsonElement) mutableMap.remove("needBack");
                    needBack = needBackElement instanceof JsonPrimitive ? Intrinsics.areEqual(JsonElementKt.getBooleanOrNull((JsonPrimitive) needBackElement), (Object) true) || (((JsonPrimitive) needBackElement).isString() && Intrinsics.areEqual(((JsonPrimitive) needBackElement).getContent(), "true")) : false;
                    props = new JsonObject(mutableMap).toString();
                }
            } catch (Exception e) {
                // Unparseable props are passed on as given, and blank ones become "{}".
                props = props != null && !StringEncoder.isBlank(props) ? props : "{}";
            }
            return new RouteResult.Rn(screen, props, needBack);
        }
        if (StringEncoder.startsWith$default(path, "/native/", false, 2, (Object) null)) {
            String flag = StringEncoder.trim(StringEncoder.substringAfter(path, "/native/"), '/');
            if (StringEncoder.isBlank(flag)) {
                return new RouteResult.Error("empty native pageFlag");
            }
            // Native props are passed raw and never parsed; null becomes an empty string.
            return new RouteResult.Native(flag, props == null ? "" : props);
        }
        if (!StringEncoder.startsWith$default(path, "/web/", false, 2, (Object) null)) {
            return new RouteResult.Error("unknown path scheme");
        }
        // The path part is the fallback URL; a non-blank url field in props overrides it.
        String url = StringEncoder.trim(StringEncoder.substringAfter(path, "/web/")).toString();
        String title = "";
        try {
            JsonElement element = json.parseToJsonElement(props != null && !StringEncoder.isBlank(props) ? props : "{}");
            if (element instanceof JsonObject) {
                JsonPrimitive primitive;
                String content;
                JsonElement titleElement = ((JsonObject) element).get("title");
                if (titleElement == null || (primitive = JsonElementKt.getJsonPrimitive(titleElement)) == null || (content = primitive.getContent()) == null) {
                    content = "";
                }
                title = content;
                JsonElement urlElement = ((JsonObject) element).get("url");
                if (urlElement == null || (primitive = JsonElementKt.getJsonPrimitive(urlElement)) == null || (content = primitive.getContent()) == null) {
                    content = "";
                }
                url = StringEncoder.isBlank(content) ^ true ? content : url;
            }
        } catch (Exception e) {
        }
        // Protocol-relative URLs get an explicit https scheme
        if (StringEncoder.startsWith$default(url, "//", false, 2, (Object) null)) {
            url = "https:" + url;
        }
        // Web props are passed raw; null becomes an empty string.
        String webProps = "";
        if (props != null) {
            webProps = props;
        }
        return new RouteResult.Web(url, title, webProps);
    }
}
