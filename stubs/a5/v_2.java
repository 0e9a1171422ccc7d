package a5;

import java.util.AbstractList;
import java.util.List;

/**
 * Stand-in for Kotlin's UByteArray as this code names it: a plain byte[] with make (d), wrap (e),
 * get (j), size (l), set (p) and box (a, a list of UByte boxes).
 */
public final class v_2 {
    private v_2() {
    }

    public static byte[] d(int size) {
        return new byte[size];
    }

    public static byte[] e(byte[] storage) {
        return storage;
    }

    public static byte j(byte[] array, int index) {
        return array[index];
    }

    public static int l(byte[] array) {
        return array.length;
    }

    public static void p(byte[] array, int index, byte value) {
        array[index] = value;
    }

    public static List<u_2> a(byte[] array) {
        return new AbstractList<u_2>() {
            @Override
            public u_2 get(int index) {
                return new u_2(array[index]);
            }

            @Override
            public int size() {
                return array.length;
            }
        };
    }
}
