/*
 * Converts between ints and variable byte integers, reading from a MessageReader and appending to
 * a MessageBuffer.
 */
package app.mqtt.io;

import app.mqtt.protocol.MalformedPacketException;
import mqtt.packet.ReasonCode;

/** MQTT variable byte integers: seven bits a byte, low bits first, at most four bytes. */
public final class PacketWriteUtil {
    private PacketWriteUtil() {
    }

    public static int readVarInt(MessageReader reader) throws MalformedPacketException, MessageReadException {
        int value = 0;
        // The loop makes four passes, at shifts 0, 7, 14 and 21. For example, the bytes 0xC1 0x02
        // give 0x41 + (2 << 7) = 321.
        for (int shift = 0; shift < 28; shift += 7) {
            int encoded = reader.readByte() & 0xFF;
            value |= (encoded & 0x7F) << shift;
            if ((encoded & 0x80) == 0) {
                return value;
            }
        }
        // A fourth byte that still has its continuation bit set ends up here.
        throw new MalformedPacketException(ReasonCode.MALFORMED_PACKET);
    }

    public static void writeVariableByteInteger(MessageBuffer buffer, int value) {
        // 268435455 is 2^28 - 1, the largest value that four bytes hold.
        if (value < 0 || value > 268435455) {
            throw new IllegalArgumentException("Variable byte integer out of range: " + value);
        }
        do {
            int encoded = value & 0x7F;
            value >>>= 7;
            // 321 is written as 0xC1 then 0x02.
            buffer.writeByte((byte) (value > 0 ? encoded | 0x80 : encoded));
        } while (value > 0);
    }
}
