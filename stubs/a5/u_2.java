package a5;

/**
 * Stand-in for Kotlin's UByte as this code names it: on the JVM an unsigned byte is a plain byte,
 * so the statics are the identity and a box holds the value.
 */
public final class u_2 {
    private final byte value;

    public u_2(byte value) {
        this.value = value;
    }

    public static byte b(byte value) {
        return value;
    }

    public byte f() {
        return value;
    }
}
