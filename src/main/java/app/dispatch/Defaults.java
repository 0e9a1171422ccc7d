/*
 * Holds one shared DispatchConfig built from five empty maps and a false flag, and returns that
 * same instance from every getDefaults call.
 */
package app.dispatch;

import kotlin.collections.MapsKt;

public abstract class Defaults {
    private static final DispatchConfig defaults = new DefaultDispatchConfig(MapsKt.emptyMap(), MapsKt.emptyMap(), MapsKt.emptyMap(), MapsKt.emptyMap(), MapsKt.emptyMap(), false);

    public static final DispatchConfig getDefaults() {
        return defaults;
    }
}
