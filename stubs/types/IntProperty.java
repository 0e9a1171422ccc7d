package types;

import a5.w_2;

/** Stand-in for Kotlin UInt's statics under this code's name: unsigned is the identity, of boxes. */
public final class IntProperty {
    private IntProperty() {
    }

    public static int unsigned(int value) {
        return value;
    }

    public static w_2 of(int value) {
        return new w_2(value);
    }
}
