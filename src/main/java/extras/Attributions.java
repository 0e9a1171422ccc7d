/*
 * Groups the AttributionInfo holder. The private constructor keeps Attributions itself from being
 * instantiated.
 */
package extras;

import android.net.Uri;

import java.util.Map;

public final class Attributions {
    private Attributions() {
    }

    /** The attribution values that AttributionFactory fills in. */
    public static final class AttributionInfo {
        /**
         * The fields are public, mutable and start at Java's defaults of 0, false and null.
         */
        public int width;
        public int height;
        public String label;
        public float pointX;
        public float pointY;
        public Object payload;
        public boolean enabled;
        public Uri uri;
        /**
         * The maps are raw types, so their keys and values go unchecked.
         */
        public Map mainAttribution;
        public Map backupAttribution;
        public Map shortcutAttribution;
        public Map componentAttribution;
        public Map legacyAttribution;
    }
}
