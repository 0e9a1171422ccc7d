package a5;

import java.util.AbstractList;
import java.util.List;

/**
 * Stand-in for Kotlin's UIntArray as this code names it: a plain int[] with make (d), get (j), set
 * (p) and box (a, a list of UInt boxes).
 */
public final class x_2 {
    private x_2() {
    }

    public static int[] d(int size) {
        return new int[size];
    }

    public static int j(int[] array, int index) {
        return array[index];
    }

    public static void p(int[] array, int index, int value) {
        array[index] = value;
    }

    public static List<w_2> a(int[] array) {
        return new AbstractList<w_2>() {
            @Override
            public w_2 get(int index) {
                return new w_2(array[index]);
            }

            @Override
            public int size() {
                return array.length;
            }
        };
    }
}
