/*
 * Resolves theme attributes into ARGB color ints or ColorStateLists, and blends colors. Attribute
 * lookups go through ThemeAttrs, and each resulting TypedValue becomes a color in
 * resolveTypedColor, which prefers a referenced color resource over the inline data. The blending
 * methods wrap ColorUtils compositing, and mixThemeColors chains two attribute lookups into
 * mixColors.
 */
package app.color;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import attrs.ThemeAttrs;
import androidx.core.content.ContextCompat;

public abstract class ThemeColors {
    public static int withAlpha(int color, int alpha) {
        // Scales the color's existing alpha instead of replacing it: a color with alpha 128 and
        // alpha 128 gives 128 * 128 / 255 = 64 after integer division.
        int a = ((Color.alpha(color) * alpha) / 255);
        return ColorUtils.setAlphaComponent(color, a);
    }

    public static int resolveColorOrDefault(Context context, int attr, int defaultColor) {
        Integer resolved = resolveColorAttr(context, attr);
        // A null from resolveColorAttr means the attribute did not resolve in this context, so the
        // fallback is used.
        return resolved != null ? resolved : defaultColor;
    }

    public static int resolveNamedColor(Context context, int id, String name) {
        return resolveTypedColor(context, ThemeAttrs.resolveNamedAttribute(context, id, name));
    }

    public static int getColorAttr(View view, int attr) {
        return resolveTypedColor(view.getContext(), ThemeAttrs.resolveViewAttribute(view, attr));
    }

    public static int getColorAttrOr(View view, int attr, int defaultColor) {
        return resolveColorOrDefault(view.getContext(), attr, defaultColor);
    }

    public static Integer resolveColorAttr(Context context, int attr) {
        TypedValue resolved = ThemeAttrs.resolveAttribute(context, attr);
        return resolved != null ? resolveTypedColor(context, resolved) : null;
    }

    public static ColorStateList resolveColorStateList(Context context, int attr) {
        TypedValue resolved = ThemeAttrs.resolveAttribute(context, attr);
        if (resolved == null) {
            return null;
        }
        // A nonzero resource id is loaded as a full state list; otherwise an inline color becomes
        // a single-state list.
        if (resolved.resourceId != 0) {
            return ContextCompat.getColorStateList(context, resolved.resourceId);
        }
        // Inline data of 0 (fully transparent black) is treated as no color and yields null.
        if (resolved.data != 0) {
            return ColorStateList.valueOf(resolved.data);
        }
        return null;
    }

    public static boolean isLightColor(int color) {
        // A color value of 0 always counts as not light; otherwise the luminance must be above
        // 0.5.
        return color != 0 && ColorUtils.calculateLuminance(color) > 0.5d;
    }

    public static int overlayColors(int bottom, int top) {
        // ColorUtils.compositeColors takes the foreground first, so the arguments are swapped
        // relative to this method's bottom-then-top order.
        return ColorUtils.compositeColors(top, bottom);
    }

    public static int mixColors(int base, int overlay, float opacity) {
        // Opacity scales the overlay's own alpha before compositing: an overlay with alpha 255 and
        // opacity 0.4 gets round(102.0) = 102.
        return overlayColors(base, ColorUtils.setAlphaComponent(overlay, Math.round(Color.alpha(overlay) * opacity)));
    }

    public static int mixThemeColors(View view, int baseAttr, int overlayAttr, float opacity) {
        return mixColors(getColorAttr(view, baseAttr), getColorAttr(view, overlayAttr), opacity);
    }

    private static int resolveTypedColor(Context context, TypedValue value) {
        // A nonzero resourceId means the attribute points at a color resource, which ContextCompat
        // loads; otherwise data holds the literal color.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
