/*
 * Builds AttributionInfo records from raw layout and attribution inputs through one static method.
 * The private constructor and the INSTANCE field mean the class is used as a singleton, but create
 * needs no instance. Optional Android geometry objects are flattened into plain numeric fields,
 * and the attribution maps are stored as given.
 */
package attribution;

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import java.util.Map;

import extras.Attributions.AttributionInfo;
import kotlin.jvm.internal.Intrinsics;

public final class AttributionFactory {

    public static final AttributionFactory INSTANCE = new AttributionFactory();

    private AttributionFactory() {
    }

    /**
     * Only componentAttribution and shortcutAttribution are null-checked, and Intrinsics throws on
     * null before anything is built. Every other argument may be null and is assigned as is.
     */
    public static final AttributionInfo create(Map componentAttribution, Map shortcutAttribution, Map mainAttribution, Map backupAttribution, Rect rect, String label, PointF pointF, Map legacyAttribution, Object payload, boolean enabled, Uri uri) {
        Intrinsics.checkNotNullParameter(componentAttribution, "componentAttribution");
        Intrinsics.checkNotNullParameter(shortcutAttribution, "shortcutAttribution");
        AttributionInfo attributionInfo = new AttributionInfo();
        // A null rect leaves width and height at whatever AttributionInfo starts with. For
        // example, Rect(10, 20, 110, 70) gives width 100 and height 50.
        if (rect != null) {
            attributionInfo.width  = rect.width();
            attributionInfo.height = rect.height();
        }
        attributionInfo.label   = label;
        // As with rect, a null pointF leaves pointX and pointY untouched rather than setting them.
        if (pointF != null) {
            attributionInfo.pointX = pointF.x;
            attributionInfo.pointY = pointF.y;
        }
        attributionInfo.payload = payload;
        attributionInfo.enabled = enabled;
        attributionInfo.uri     = uri;
        attributionInfo.mainAttribution     = mainAttribution;
        attributionInfo.backupAttribution   = backupAttribution;
        attributionInfo.shortcutAttribution = shortcutAttribution;
        attributionInfo.componentAttribution = componentAttribution;
        attributionInfo.legacyAttribution   = legacyAttribution;
        return attributionInfo;
    }
}
