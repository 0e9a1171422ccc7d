/*
 * Extends mqtt.packet.PacketWriter with encoding helpers for MQTT packets. The two default methods
 * and every static helper in PacketWriterDefaults forward to Codec, passing the writer along.
 * encodeProperties hands over an MqttProperties together with the ids allowed for the packet.
 * buildPacket gives Codec.encodeFixedHeader the filled variable-header buffer, packet type and
 * flags, and returns the bytes it produces. The write helpers each append one value of a given
 * kind to a MessageBuffer, covering the same kinds the reader decodes.
 */
package app.mqtt;

import kotlin.Pair;
import mqtt.packet.MqttProperties;
import app.mqtt.io.MessageBuffer;

import java.util.List;

public interface PacketWriter extends mqtt.packet.PacketWriter {
    default byte[] encodeProperties(MqttProperties properties, List validProperties) {
        return PacketWriterDefaults.encodeProperties(this, properties, validProperties);
    }

    default byte[] buildPacket(MessageBuffer variableHeader, PacketType packetType, int flags) {
        return PacketWriterDefaults.buildPacket(this, variableHeader, packetType, flags);
    }

    /**
     * Helpers take the writer explicitly, so the interface defaults and direct static callers run
     * the same Codec code.
     */
    abstract class PacketWriterDefaults {
        public static byte[] encodeProperties(PacketWriter packetWriter, MqttProperties properties, List validProperties) {
            return Codec.encodeProperties(packetWriter, properties, validProperties);
        }

        public static byte[] buildPacket(final PacketWriter packetWriter, final MessageBuffer variableHeader, final PacketType packetType, final int flags) {
            return Codec.encodeFixedHeader(packetWriter, variableHeader, packetType, flags);
        }

        /**
         * Writes one value into the caller's buffer; like the other write helpers it returns
         * nothing, so the buffer accumulates the fields in call order.
         */
        public static void writeUInt8(final PacketWriter packetWriter, final MessageBuffer messageBuffer, final int value) {
            Codec.writeByteValue(packetWriter, messageBuffer, value);
        }

        public static void writeUInt16(final PacketWriter packetWriter, final MessageBuffer messageBuffer, final int value) {
            Codec.writeShort(packetWriter, messageBuffer, value);
        }


        public static void writeUInt32(final PacketWriter packetWriter, final MessageBuffer messageBuffer, final int value) {
            Codec.writeInt(packetWriter, messageBuffer, value);
        }

        public static void writeBinaryData(final PacketWriter packetWriter, final MessageBuffer messageBuffer, final byte[] data) {
            Codec.writeBinary(packetWriter, messageBuffer, data);
        }

        public static void writeUtf8String(final PacketWriter packetWriter, final MessageBuffer messageBuffer, final String value) {
            Codec.writeString(packetWriter, messageBuffer, value);
        }


        /**
         * A string pair goes through Codec.writeUserProperty, the write counterpart of
         * readStringPair.
         */
        public static void writeStringPair(final PacketWriter packetWriter, final MessageBuffer messageBuffer, final Pair value) {
            Codec.writeUserProperty(packetWriter, messageBuffer, value);
        }
    }
}
