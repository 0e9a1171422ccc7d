package a5;

/** Stand-in for Kotlin's ULong as this code names it: b is the identity on a plain long. */
public final class y_2 {
    private y_2() {
    }

    public static long b(long value) {
        return value;
    }
}
