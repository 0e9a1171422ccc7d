/*
 * Returns the system wall-clock time in milliseconds since the Unix epoch.
 */
package digest;

public abstract class ClockKt {
    public static final long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
