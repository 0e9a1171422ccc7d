/*
 * Decodes MQTT wire primitives and property blocks for packet parsers. Implementers supply only
 * parsePacket; every other method is a default that forwards to a static helper in
 * PacketReaderDefaults, passing the reader itself so the helpers call back through the interface.
 * Because of this, overriding readUInt16 also changes how readBinaryData and readUtf8String read
 * their length prefixes. All reads consume a MessageReader sequentially, so calls must follow the
 * field order of the packet. readProperties fills an MqttProperties from a length-prefixed
 * property block, rejecting ids the packet does not allow and repeated single-use properties.
 */
package app.mqtt;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import digest.DigestKt;
import app.mqtt.protocol.MalformedPacketException;
import protocol.TopicValidator;
import mqtt.packet.MqttProperties;
import mqtt.packet.PropertyId;
import mqtt.packet.ReasonCode;
import app.mqtt.io.MessageReadException;
import app.mqtt.io.MessageReader;
import app.mqtt.io.PacketWriteUtil;

import java.util.Arrays;
import java.util.List;

public interface PacketReader {
    default String readUtf8String(MessageReader messageReader) throws MalformedPacketException, MessageReadException {
        return PacketReaderDefaults.readUtf8String(this, messageReader);
    }

    /**
     * packetTypeAndFlags carries the flag bits in its low four bits, which readFlagBit and
     * checkReservedBits inspect; packetData holds the bytes that follow.
     */
    PacketWriter parsePacket(int packetTypeAndFlags, byte[] packetData) throws MalformedPacketException, MessageReadException;

    default int readFlagBit(int packetTypeAndFlags, int bit) {
        return PacketReaderDefaults.readFlagBit(this, packetTypeAndFlags, bit);
    }

    default Pair readStringPair(MessageReader messageReader) throws MalformedPacketException, MessageReadException {
        return PacketReaderDefaults.readStringPair(this, messageReader);
    }

    default int readUInt16(MessageReader messageReader) throws MessageReadException {
        return PacketReaderDefaults.readUInt16(this, messageReader);
    }

    default byte[] readBinaryData(MessageReader messageReader) throws MessageReadException {
        return PacketReaderDefaults.readBinaryData(this, messageReader);
    }

    default int readUInt32(MessageReader messageReader) throws MessageReadException {
        return PacketReaderDefaults.readUInt32(this, messageReader);
    }

    default int readUInt8(MessageReader messageReader) throws MessageReadException {
        return PacketReaderDefaults.readUInt8(this, messageReader);
    }

    default void checkReservedBits(int packetTypeAndFlags) throws MalformedPacketException {
        PacketReaderDefaults.checkReservedBits(this, packetTypeAndFlags);
    }

    default MqttProperties readProperties(MessageReader reader, List validProperties) throws MalformedPacketException, MessageReadException {
        return PacketReaderDefaults.readProperties(this, reader, validProperties);
    }

    abstract class PacketReaderDefaults {
        public static int readUInt8(PacketReader packetReader, MessageReader reader) throws MessageReadException {
            // Masking with 255 turns the signed Java byte into 0..255, so byte -1 reads as 255.
            return reader.readByte() & 255;
        }

        public static int readUInt16(PacketReader packetReader, MessageReader reader) throws MessageReadException {
            // Big-endian: bytes 0x01 0x2C give (1 << 8) | 44 = 300; results stay in 0..65535.
            int firstByte = reader.readByte() & 255;
            return (firstByte << 8) | (reader.readByte() & 255);
        }

        public static byte[] readBinaryData(PacketReader packetReader, MessageReader reader) throws MessageReadException {
            // The two-byte length prefix caps binary data at 65535 bytes, and a prefix of 0 yields
            // an empty array.
            int length = packetReader.readUInt16(reader);
            return reader.readBytes(length);
        }

        public static int readUInt32(PacketReader packetReader, MessageReader reader) throws MessageReadException {
            int firstByte = reader.readByte() & 255;
            // Big-endian over four bytes into a Java int, so values of 2^31 and above come back
            // negative: FF FF FF FF reads as -1.
            int result = (firstByte << 24) | ((reader.readByte() & 255) << 16);
            result |= (reader.readByte() & 255) << 8;
            result |= reader.readByte() & 255;
            return result;
        }

        public static Pair readStringPair(PacketReader packetReader, MessageReader reader) throws MalformedPacketException, MessageReadException {
            // The key is read before the value, matching their order on the wire.
            String key = packetReader.readUtf8String(reader);
            String value = packetReader.readUtf8String(reader);
            return new Pair(key, value);
        }

        public static int readFlagBit(PacketReader packetReader, int packetTypeAndFlags, int bit) {
            // Only bits 0 to 3 of the flag nibble may be asked for; any other index throws
            // IllegalArgumentException.
            if (!(bit >= 0 && bit < 4)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Example: 0x32 shifted right by 1 is 0x19, and 0x19 & 1 gives 1.
            return (packetTypeAndFlags >> bit) & 1;
        }

        public static void checkReservedBits(PacketReader packetReader, int packetTypeAndFlags) throws MalformedPacketException {
            // Requires all four low flag bits to be zero; for example 0x82 has bit 1 set and is
            // rejected with MALFORMED_PACKET.
            if (!(packetReader.readFlagBit(packetTypeAndFlags, 0) == 0 && packetReader.readFlagBit(packetTypeAndFlags, 1) == 0 && packetReader.readFlagBit(packetTypeAndFlags, 2) == 0 && packetReader.readFlagBit(packetTypeAndFlags, 3) == 0)) {
                throw new MalformedPacketException(ReasonCode.MALFORMED_PACKET);
            }
        }

        public static String readUtf8String(PacketReader packetReader, MessageReader reader) throws MalformedPacketException, MessageReadException {
            // The string is a two-byte length prefix followed by that many bytes, so a prefix of 0
            // gives the empty string.
            int length = packetReader.readUInt16(reader);
            byte[] bytes = reader.readBytes(length);
            byte[] copyOf = Arrays.copyOf(bytes, bytes.length);
            // Decoding does not fail on its own; the decoded text must then pass
            // DigestKt.isWellFormed, or the packet is rejected as malformed.
            String result = StringsKt.decodeToString(copyOf);
            if (!DigestKt.isWellFormed(result)) {
                throw new MalformedPacketException(ReasonCode.MALFORMED_PACKET);
            }
            return result;
        }

        public static MqttProperties readProperties(PacketReader packetReader, MessageReader reader, List validProperties) throws MalformedPacketException, MessageReadException {
            // The block length is a variable-byte integer counting bytes of property data, not the
            // number of properties.
            int amountToRead = PacketWriteUtil.readVarInt(reader);
            // The position is taken after the length field, so only property bytes count toward
            // amountToRead.
            int startPosition = reader.position();
            MqttProperties properties = new MqttProperties();

            // Loops until the bytes consumed since startPosition reach amountToRead; a length of 0
            // returns an empty MqttProperties without reading further.
            while (reader.position() - startPosition < amountToRead) {
                int identifierValue = PacketWriteUtil.readVarInt(reader);
                // The identifier is itself a variable-byte integer, and fromValue gives null for a
                // value it does not map.
                PropertyId identifier = PropertyId.Companion.fromValue(identifierValue);
                // An id outside validProperties is thrown as IllegalArgumentException rather than
                // MalformedPacketException, so callers see a different exception type for it.
                if (!CollectionsKt.contains(validProperties, identifier)) {
                    throw new IllegalArgumentException("Invalid property for this packet");
                } else {
                    if (identifier == null) {
                        throw new MalformedPacketException(ReasonCode.MALFORMED_PACKET);
                    }
                    // Each single-use property is rejected with PROTOCOL_ERROR if a non-null value
                    // is already stored; the value's wire width follows the id: one byte, two
                    // bytes, four bytes, string or binary.
                    if (identifier == PropertyId.PAYLOAD_FORMAT_INDICATOR) {
                        if (properties.getPayloadFormatIndicator() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setPayloadFormatIndicator(packetReader.readUInt8(reader));
                    } else if (identifier == PropertyId.MESSAGE_EXPIRY_INTERVAL) {
                        if (properties.getMessageExpiryInterval() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setMessageExpiryInterval(packetReader.readUInt32(reader));
                    } else if (identifier == PropertyId.CONTENT_TYPE) {
                        if (properties.getContentType() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setContentType(packetReader.readUtf8String(reader));
                    } else if (identifier == PropertyId.RESPONSE_TOPIC) {
                        if (properties.getResponseTopic() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        String responseTopic = packetReader.readUtf8String(reader);
                        // A response topic must also pass TopicValidator and is rejected with
                        // TOPIC_NAME_INVALID otherwise.
                        if (TopicValidator.isInvalid(responseTopic)) {
                            throw new MalformedPacketException(ReasonCode.TOPIC_NAME_INVALID);
                        }
                        properties.setResponseTopic(responseTopic);
                    } else if (identifier == PropertyId.CORRELATION_DATA) {
                        if (properties.getCorrelationData() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setCorrelationData(packetReader.readBinaryData(reader));
                    } else if (identifier == PropertyId.SUBSCRIPTION_IDENTIFIER) {
                        // Subscription identifiers may repeat: each one is read as a variable-byte
                        // integer and appended, with no duplicate check.
                        properties.getSubscriptionIdentifiers().add(PacketWriteUtil.readVarInt(reader));
                    } else if (identifier == PropertyId.SESSION_EXPIRY_INTERVAL) {
                        if (properties.getSessionExpiryInterval() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setSessionExpiryInterval(packetReader.readUInt32(reader));
                    } else if (identifier == PropertyId.ASSIGNED_CLIENT_IDENTIFIER) {
                        if (properties.getAssignedClientIdentifier() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setAssignedClientIdentifier(packetReader.readUtf8String(reader));
                    } else if (identifier == PropertyId.SERVER_KEEP_ALIVE) {
                        if (properties.getServerKeepAlive() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setServerKeepAlive(packetReader.readUInt16(reader));
                    } else if (identifier == PropertyId.AUTHENTICATION_METHOD) {
                        if (properties.getAuthenticationMethod() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setAuthenticationMethod(packetReader.readUtf8String(reader));
                    } else if (identifier == PropertyId.AUTHENTICATION_DATA) {
                        if (properties.getAuthenticationData() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setAuthenticationData(packetReader.readBinaryData(reader));
                    } else if (identifier == PropertyId.REQUEST_PROBLEM_INFORMATION) {
                        if (properties.getRequestProblemInformation() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setRequestProblemInformation(packetReader.readUInt8(reader));
                    } else if (identifier == PropertyId.WILL_DELAY_INTERVAL) {
                        if (properties.getWillDelayInterval() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setWillDelayInterval(packetReader.readUInt32(reader));
                    } else if (identifier == PropertyId.REQUEST_RESPONSE_INFORMATION) {
                        if (properties.getRequestResponseInformation() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setRequestResponseInformation(packetReader.readUInt8(reader));
                    } else if (identifier == PropertyId.RESPONSE_INFORMATION) {
                        if (properties.getResponseInformation() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setResponseInformation(packetReader.readUtf8String(reader));
                    } else if (identifier == PropertyId.SERVER_REFERENCE) {
                        if (properties.getServerReference() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setServerReference(packetReader.readUtf8String(reader));
                    } else if (identifier == PropertyId.REASON_STRING) {
                        if (properties.getReasonString() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setReasonString(packetReader.readUtf8String(reader));
                    } else if (identifier == PropertyId.RECEIVE_MAXIMUM) {
                        if (properties.getReceiveMaximum() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setReceiveMaximum(packetReader.readUInt16(reader));
                    } else if (identifier == PropertyId.TOPIC_ALIAS_MAXIMUM) {
                        if (properties.getTopicAliasMaximum() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setTopicAliasMaximum(packetReader.readUInt16(reader));
                    } else if (identifier == PropertyId.TOPIC_ALIAS) {
                        if (properties.getTopicAlias() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setTopicAlias(packetReader.readUInt16(reader));
                    } else if (identifier == PropertyId.MAXIMUM_QOS) {
                        if (properties.getMaximumQos() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setMaximumQos(packetReader.readUInt8(reader));
                    } else if (identifier == PropertyId.RETAIN_AVAILABLE) {
                        if (properties.getRetainAvailable() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setRetainAvailable(packetReader.readUInt8(reader));
                    } else if (identifier == PropertyId.USER_PROPERTY) {
                        // User properties may repeat; each key/value pair is added in arrival
                        // order.
                        properties.addUserProperty(packetReader.readStringPair(reader));
                    } else if (identifier == PropertyId.MAXIMUM_PACKET_SIZE) {
                        if (properties.getMaximumPacketSize() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setMaximumPacketSize(packetReader.readUInt32(reader));
                    } else if (identifier == PropertyId.WILDCARD_SUBSCRIPTION_AVAILABLE) {
                        if (properties.getWildcardSubscriptionAvailable() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setWildcardSubscriptionAvailable(packetReader.readUInt8(reader));
                    } else if (identifier == PropertyId.SUBSCRIPTION_IDENTIFIER_AVAILABLE) {
                        if (properties.getSubscriptionIdentifierAvailable() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setSubscriptionIdentifierAvailable(packetReader.readUInt8(reader));
                    } else if (identifier == PropertyId.SHARED_SUBSCRIPTION_AVAILABLE) {
                        if (properties.getSharedSubscriptionAvailable() != null) {
                            throw new MalformedPacketException(ReasonCode.PROTOCOL_ERROR);
                        }
                        properties.setSharedSubscriptionAvailable(packetReader.readUInt8(reader));
                    } else {
                        // Reached only for an id that is allowed and non-null but matches none of
                        // the branches above.
                        throw new NoWhenBranchMatchedException();
                    }
                }
            }
            return properties;
        }
    }
}
