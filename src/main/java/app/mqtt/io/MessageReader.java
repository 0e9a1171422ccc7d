/*
 * Gives out a byte array front to back through a cursor that only moves forward. Each read copies
 * its bytes out and throws MessageReadException instead of going past the end.
 */
package app.mqtt.io;

import java.util.Arrays;

/** Reads a packet's bytes in order. */
public class MessageReader {
    private final byte[] data;
    private int position;

    public MessageReader(byte[] data) {
        this.data = data;
    }

    public byte readByte() throws MessageReadException {
        return readBytes(1)[0];
    }

    public byte[] readBytes(int count) throws MessageReadException {
        // Refusing a negative count keeps the position from moving backward.
        if (count < 0 || count > remaining()) {
            throw new MessageReadException("needs " + count + " bytes, " + remaining() + " left");
        }
        position += count;
        return Arrays.copyOfRange(data, position - count, position);
    }

    public int position() {
        return position;
    }

    public int remaining() {
        return data.length - position;
    }
}
