/*
 * Copies a ByteBuffer's remaining bytes into a new array, then clears the buffer so it can be
 * refilled.
 */
package digest;

import a5.v_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class BufferKt {
    public static final byte[] remainingBytes(ByteBuffer buffer) {
        // An empty buffer yields a zero-length array.
        int size = buffer.remaining();
        byte[] bytesArray = new byte[size];
        buffer.get(bytesArray, 0, size);
        ((Buffer) buffer).clear();
        byte[] initArray = Arrays.copyOf(bytesArray, size);
        return v_2.e(initArray);
    }
}
