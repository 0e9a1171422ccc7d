package a5;

/**
 * Stand-in for Kotlin's UInt as this code names it: on the JVM an unsigned int is a plain int, so
 * b is the identity and a box holds the value.
 */
public final class w_2 {
    private final int value;

    public w_2(int value) {
        this.value = value;
    }

    public static int b(int value) {
        return value;
    }

    public int f() {
        return value;
    }
}
