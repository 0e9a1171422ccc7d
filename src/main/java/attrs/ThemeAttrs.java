package attrs;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Resolves theme attributes. The named forms throw, naming what asked, when the theme lacks the
 * attribute.
 */
public abstract class ThemeAttrs {
    /** Returns null when the attribute does not resolve. */
    public static TypedValue resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    public static TypedValue resolveNamedAttribute(Context context, int attr, String name) {
        TypedValue value = resolveAttribute(context, attr);
        if (value == null) {
            throw new IllegalArgumentException(name + " requires a value for the "
                    + context.getResources().getResourceName(attr) + " attribute in its theme");
        }
        return value;
    }

    public static TypedValue resolveViewAttribute(View view, int attr) {
        return resolveNamedAttribute(view.getContext(), attr, view.getClass().getCanonicalName());
    }
}
