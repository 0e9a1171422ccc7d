package app.mqtt.io;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer for building packets and digests.
 */
public class MessageBuffer extends ByteArrayOutputStream {
    public void writeByte(byte value) {
        write(value);
    }

    /** Big-endian, most significant byte first. */
    public void writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            write((int) (value >>> shift));
        }
    }
}
