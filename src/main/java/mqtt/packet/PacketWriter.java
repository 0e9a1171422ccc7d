/*
 * Serializes MQTT packet pieces into MessageBuffer bytes: single bytes, big-endian two- and
 * four-byte integers, length-prefixed binary and UTF-8 strings, user property pairs, a
 * length-prefixed property block and the fixed header. The interface's default write methods
 * forward to static Codec methods and pass the writer itself. Codec's composite methods then call
 * back through that writer, so an implementation overriding writeShort or writeString changes
 * every encoding built on it. encodeFixedHeader takes an already filled buffer and prepends the
 * type byte and its size, so the body must be complete before it is called.
 */
package mqtt.packet;

import a5.u_2;
import a5.v_2;
import a5.w_2;
import app.mqtt.io.MessageBuffer;
import app.mqtt.io.PacketWriteUtil;
import app.mqtt.protocol.MalformedPacketException;
import app.mqtt.PacketType;
import digest.DigestKt;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;

public interface PacketWriter {

    /**
     * Holds the encoding logic as static methods that take the writer explicitly. It keeps no
     * state, and each call works only on the buffers it is given or creates.
     */
    public static abstract class Codec {
        /**
         * Builds the property block. Every property that is set (non-null, or each element of the
         * list-valued ones) and also listed in validProperties is written as its identifier byte
         * followed by its value, in the fixed order of the code below. Anything else is skipped
         * without error. The result is the block's size as a variable byte integer followed by the
         * block itself. With nothing to write, only the zero length is returned.
         */
        public static byte[] encodeProperties(PacketWriter packetWriter, MqttProperties mqttProperties, List<PropertyId> validProperties) {
            Intrinsics.checkNotNullParameter(mqttProperties, "$receiver");
            Intrinsics.checkNotNullParameter(validProperties, "validProperties");
            // Properties go into a scratch buffer first because the length prefix can only be
            // written once the total size is known.
            MessageBuffer messageBuffer = new MessageBuffer();
            Integer payloadFormatIndicator = mqttProperties.getPayloadFormatIndicator();
            if (payloadFormatIndicator != null) {
                PropertyId propertyId = PropertyId.PAYLOAD_FORMAT_INDICATOR;
                if (validProperties.contains(propertyId)) {
                    // Single-byte properties use writeByteValue, which keeps only the low 8 bits
                    // of the Integer.
                    messageBuffer.writeByte(u_2.b((byte) propertyId.getValue()));
                    packetWriter.writeByteValue(messageBuffer, payloadFormatIndicator);
                }
            }
            Integer messageExpiryInterval = mqttProperties.getMessageExpiryInterval();
            if (messageExpiryInterval != null) {
                PropertyId propertyId2 = PropertyId.MESSAGE_EXPIRY_INTERVAL;
                if (validProperties.contains(propertyId2)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId2.getValue()));
                    // Four-byte properties such as this one go through writeInt and are written
                    // most significant byte first.
                    packetWriter.writeInt(messageBuffer, messageExpiryInterval);
                }
            }
            String contentType = mqttProperties.getContentType();
            if (contentType != null) {
                PropertyId propertyId3 = PropertyId.CONTENT_TYPE;
                if (validProperties.contains(propertyId3)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId3.getValue()));
                    // String properties go through writeString, which can throw
                    // MalformedPacketException. The identifier byte is then already in the scratch
                    // buffer, but that buffer is discarded as the exception propagates.
                    packetWriter.writeString(messageBuffer, contentType);
                }
            }
            String responseTopic = mqttProperties.getResponseTopic();
            if (responseTopic != null) {
                PropertyId propertyId4 = PropertyId.RESPONSE_TOPIC;
                if (validProperties.contains(propertyId4)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId4.getValue()));
                    packetWriter.writeString(messageBuffer, responseTopic);
                }
            }
            byte[] correlationData = mqttProperties.getCorrelationData();
            if (correlationData != null) {
                PropertyId propertyId5 = PropertyId.CORRELATION_DATA;
                if (validProperties.contains(propertyId5)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId5.getValue()));
                    packetWriter.writeBinary(messageBuffer, correlationData);
                }
            }
            // Subscription identifiers may repeat, so each list element gets its own identifier
            // byte. The value is written as a variable byte integer directly through
            // PacketWriteUtil rather than through packetWriter, so overriding the writer does not
            // affect it.
            Iterator iterator = mqttProperties.getSubscriptionIdentifiers().iterator();
            while (iterator.hasNext()) {
                int value3 = (Integer) iterator.next();
                PropertyId propertyId6 = PropertyId.SUBSCRIPTION_IDENTIFIER;
                if (validProperties.contains(propertyId6)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId6.getValue()));
                    PacketWriteUtil.writeVariableByteInteger(messageBuffer, value3);
                }
            }
            Integer sessionExpiryInterval = mqttProperties.getSessionExpiryInterval();
            if (sessionExpiryInterval != null) {
                PropertyId propertyId7 = PropertyId.SESSION_EXPIRY_INTERVAL;
                if (validProperties.contains(propertyId7)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId7.getValue()));
                    packetWriter.writeInt(messageBuffer, sessionExpiryInterval);
                }
            }
            String assignedClientIdentifier = mqttProperties.getAssignedClientIdentifier();
            if (assignedClientIdentifier != null) {
                PropertyId propertyId8 = PropertyId.ASSIGNED_CLIENT_IDENTIFIER;
                if (validProperties.contains(propertyId8)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId8.getValue()));
                    packetWriter.writeString(messageBuffer, assignedClientIdentifier);
                }
            }
            Integer serverKeepAlive = mqttProperties.getServerKeepAlive();
            if (serverKeepAlive != null) {
                PropertyId propertyId9 = PropertyId.SERVER_KEEP_ALIVE;
                if (validProperties.contains(propertyId9)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId9.getValue()));
                    // Two-byte properties use writeShort, so values above 65535 keep only their
                    // low 16 bits.
                    packetWriter.writeShort(messageBuffer, serverKeepAlive);
                }
            }
            String authenticationMethod = mqttProperties.getAuthenticationMethod();
            if (authenticationMethod != null) {
                PropertyId propertyId10 = PropertyId.AUTHENTICATION_METHOD;
                if (validProperties.contains(propertyId10)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId10.getValue()));
                    packetWriter.writeString(messageBuffer, authenticationMethod);
                }
            }
            byte[] authenticationData = mqttProperties.getAuthenticationData();
            if (authenticationData != null) {
                PropertyId propertyId11 = PropertyId.AUTHENTICATION_DATA;
                if (validProperties.contains(propertyId11)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId11.getValue()));
                    packetWriter.writeBinary(messageBuffer, authenticationData);
                }
            }
            Integer requestProblemInformation = mqttProperties.getRequestProblemInformation();
            if (requestProblemInformation != null) {
                PropertyId propertyId12 = PropertyId.REQUEST_PROBLEM_INFORMATION;
                if (validProperties.contains(propertyId12)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId12.getValue()));
                    packetWriter.writeByteValue(messageBuffer, requestProblemInformation);
                }
            }
            Integer willLwtDelayInterval = mqttProperties.getWillDelayInterval();
            if (willLwtDelayInterval != null) {
                PropertyId propertyId13 = PropertyId.WILL_DELAY_INTERVAL;
                if (validProperties.contains(propertyId13)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId13.getValue()));
                    packetWriter.writeInt(messageBuffer, willLwtDelayInterval);
                }
            }
            Integer requestResponseInformation = mqttProperties.getRequestResponseInformation();
            if (requestResponseInformation != null) {
                PropertyId propertyId14 = PropertyId.REQUEST_RESPONSE_INFORMATION;
                if (validProperties.contains(propertyId14)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId14.getValue()));
                    packetWriter.writeByteValue(messageBuffer, requestResponseInformation);
                }
            }
            String responseInformation = mqttProperties.getResponseInformation();
            if (responseInformation != null) {
                PropertyId propertyId15 = PropertyId.RESPONSE_INFORMATION;
                if (validProperties.contains(propertyId15)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId15.getValue()));
                    packetWriter.writeString(messageBuffer, responseInformation);
                }
            }
            String serverReference = mqttProperties.getServerReference();
            if (serverReference != null) {
                PropertyId propertyId16 = PropertyId.SERVER_REFERENCE;
                if (validProperties.contains(propertyId16)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId16.getValue()));
                    packetWriter.writeString(messageBuffer, serverReference);
                }
            }
            String reasonString = mqttProperties.getReasonString();
            if (reasonString != null) {
                PropertyId propertyId17 = PropertyId.REASON_STRING;
                if (validProperties.contains(propertyId17)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId17.getValue()));
                    packetWriter.writeString(messageBuffer, reasonString);
                }
            }
            Integer receiveMaximum = mqttProperties.getReceiveMaximum();
            if (receiveMaximum != null) {
                PropertyId propertyId18 = PropertyId.RECEIVE_MAXIMUM;
                if (validProperties.contains(propertyId18)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId18.getValue()));
                    packetWriter.writeShort(messageBuffer, receiveMaximum);
                }
            }
            Integer topicAliasMaximum = mqttProperties.getTopicAliasMaximum();
            if (topicAliasMaximum != null) {
                PropertyId propertyId19 = PropertyId.TOPIC_ALIAS_MAXIMUM;
                if (validProperties.contains(propertyId19)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId19.getValue()));
                    packetWriter.writeShort(messageBuffer, topicAliasMaximum);
                }
            }
            Integer topicAlias = mqttProperties.getTopicAlias();
            if (topicAlias != null) {
                PropertyId propertyId20 = PropertyId.TOPIC_ALIAS;
                if (validProperties.contains(propertyId20)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId20.getValue()));
                    packetWriter.writeShort(messageBuffer, topicAlias);
                }
            }
            Integer maximumQoS = mqttProperties.getMaximumQos();
            if (maximumQoS != null) {
                PropertyId propertyId21 = PropertyId.MAXIMUM_QOS;
                if (validProperties.contains(propertyId21)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId21.getValue()));
                    packetWriter.writeByteValue(messageBuffer, maximumQoS);
                }
            }
            Integer retainAvailable = mqttProperties.getRetainAvailable();
            if (retainAvailable != null) {
                PropertyId propertyId22 = PropertyId.RETAIN_AVAILABLE;
                if (validProperties.contains(propertyId22)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId22.getValue()));
                    packetWriter.writeByteValue(messageBuffer, retainAvailable);
                }
            }
            // Each user property pair is written with its own identifier byte, so duplicate keys
            // produce duplicate entries rather than being merged.
            for (Pair userProperty : mqttProperties.getUserProperties()) {
                PropertyId propertyId23 = PropertyId.USER_PROPERTY;
                if (validProperties.contains(propertyId23)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId23.getValue()));
                    packetWriter.writeUserProperty(messageBuffer, userProperty);
                }
            }
            Integer maximumPacketSize = mqttProperties.getMaximumPacketSize();
            if (maximumPacketSize != null) {
                PropertyId packetSizeId = PropertyId.MAXIMUM_PACKET_SIZE;
                if (validProperties.contains(packetSizeId)) {
                    messageBuffer.writeByte(u_2.b((byte) packetSizeId.getValue()));
                    packetWriter.writeInt(messageBuffer, maximumPacketSize);
                }
            }
            Integer wildcardSubscriptionAvailable = mqttProperties.getWildcardSubscriptionAvailable();
            if (wildcardSubscriptionAvailable != null) {
                PropertyId propertyId24 = PropertyId.WILDCARD_SUBSCRIPTION_AVAILABLE;
                if (validProperties.contains(propertyId24)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId24.getValue()));
                    packetWriter.writeByteValue(messageBuffer, wildcardSubscriptionAvailable);
                }
            }
            Integer subscriptionIdentifierAvailable = mqttProperties.getSubscriptionIdentifierAvailable();
            if (subscriptionIdentifierAvailable != null) {
                PropertyId propertyId25 = PropertyId.SUBSCRIPTION_IDENTIFIER_AVAILABLE;
                if (validProperties.contains(propertyId25)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId25.getValue()));
                    packetWriter.writeByteValue(messageBuffer, subscriptionIdentifierAvailable);
                }
            }
            Integer sharedSubscriptionAvailable = mqttProperties.getSharedSubscriptionAvailable();
            if (sharedSubscriptionAvailable != null) {
                PropertyId propertyId26 = PropertyId.SHARED_SUBSCRIPTION_AVAILABLE;
                if (validProperties.contains(propertyId26)) {
                    messageBuffer.writeByte(u_2.b((byte) propertyId26.getValue()));
                    packetWriter.writeByteValue(messageBuffer, sharedSubscriptionAvailable);
                }
            }
            // The encoded properties are prefixed with their total length
            MessageBuffer messageBuffer2 = new MessageBuffer();
            // The prefix counts only the property bytes, not itself. For example, a lone payload
            // format indicator contributes 2 bytes (identifier and value), so 2 is written as the
            // length.
            PacketWriteUtil.writeVariableByteInteger(messageBuffer2, w_2.b(messageBuffer.size()));
            messageBuffer2.writeBytes(messageBuffer.toByteArray());
            return messageBuffer2.toByteArray();
        }

        /**
         * Prepends the fixed header to an already encoded body: one byte combining packet type and
         * flags, then the body size as a variable byte integer, then the body bytes. flags must be
         * 0 to 15 because it fills the low nibble. Any other value fails with
         * IllegalArgumentException before a byte is written.
         */
        public static byte[] encodeFixedHeader(PacketWriter packetWriter, MessageBuffer variableHeaderBuffer, PacketType packetType, int flags) {
            Intrinsics.checkNotNullParameter(variableHeaderBuffer, "$receiver");
            Intrinsics.checkNotNullParameter(packetType, "packetType");
            boolean inRange = flags >= 0 && flags < 16;
            if (!inRange) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Example: a type code of 3 with flags 2 gives (3 << 4) & 240 = 48, then OR 2 = 50.
            // The & 240 mask drops any type-code bits above the fourth.
            MessageBuffer messageBuffer = new MessageBuffer();
            // Packet type in the high nibble, flags in the low nibble
            messageBuffer.writeByte(u_2.b((byte) ((packetType.getCode() << 4) & 240 | flags & 255)));
            // The size is taken from the whole buffer passed in, so it must already hold
            // everything that follows the fixed header.
            PacketWriteUtil.writeVariableByteInteger(messageBuffer, w_2.b(variableHeaderBuffer.size()));
            messageBuffer.writeBytes(variableHeaderBuffer.toByteArray());
            return messageBuffer.toByteArray();
        }

        /**
         * Writes a prefix through writeShort and then the raw bytes. Because writeShort keeps only
         * 16 bits, the prefix cannot represent more than 65535. Going through packetWriter lets an
         * overridden writeShort shape the prefix.
         */
        public static void writeBinary(PacketWriter packetWriter, MessageBuffer buffer, byte[] data) {
            Intrinsics.checkNotNullParameter(buffer, "$receiver");
            Intrinsics.checkNotNullParameter(data, "data");
            packetWriter.writeShort(buffer, w_2.b(v_2.l(data)));
            buffer.writeBytes(data);
        }

        /**
         * The byte cast keeps only the low 8 bits: 1 stays 1, 257 is written as 1, and -1 becomes
         * 255 when read unsigned.
         */
        public static void writeByteValue(PacketWriter packetWriter, MessageBuffer buffer, int value) {
            Intrinsics.checkNotNullParameter(buffer, "$receiver");
            buffer.writeByte(u_2.b((byte) value));
        }

        /**
         * Writes the value as four bytes, most significant first. Unsigned shifts keep the bit
         * pattern of negative values. Example: 300 yields 0, 0, 1, 44, since 300 >>> 8 = 1 and 300
         * & 255 = 44.
         */
        public static void writeInt(PacketWriter packetWriter, MessageBuffer buffer, int value) {
            Intrinsics.checkNotNullParameter(buffer, "$receiver");
            byte[] bytes = v_2.d(4);
            v_2.p(bytes, 0, u_2.b((byte) w_2.b(w_2.b(value >>> 24) & 255)));
            v_2.p(bytes, 1, u_2.b((byte) w_2.b(w_2.b(value >>> 16) & 255)));
            v_2.p(bytes, 2, u_2.b((byte) w_2.b(w_2.b(value >>> 8) & 255)));
            v_2.p(bytes, 3, u_2.b((byte) w_2.b(value & 255)));
            buffer.writeBytes(bytes);
        }

        /**
         * Writes two bytes, high byte first, taken from the low 16 bits, so larger input wraps
         * silently. Example: for 70000, (70000 >>> 8) & 255 = 17 and 70000 & 255 = 112, so it is
         * written as 4464.
         */
        public static void writeShort(PacketWriter packetWriter, MessageBuffer buffer, int value) {
            Intrinsics.checkNotNullParameter(buffer, "$receiver");
            byte[] bytes = v_2.d(2);
            v_2.p(bytes, 0, u_2.b((byte) w_2.b(w_2.b(value >>> 8) & 255)));
            v_2.p(bytes, 1, u_2.b((byte) w_2.b(value & 255)));
            buffer.writeBytes(bytes);
        }

        /**
         * Strings that fail DigestKt.isWellFormed are rejected with a MALFORMED_PACKET
         * MalformedPacketException before the buffer is touched. Otherwise the byte length is
         * written through writeShort, followed by the bytes. The length counts encoded bytes, not
         * chars: encodeToByteArray is Kotlin's UTF-8 encoding, so "é" gets a prefix of 2.
         */
        public static void writeString(PacketWriter packetWriter, MessageBuffer buffer, String value) {
            // The checked exception below is rethrown without being declared
            try {
                Intrinsics.checkNotNullParameter(buffer, "$receiver");
                Intrinsics.checkNotNullParameter(value, "value");
                if (!DigestKt.isWellFormed(value)) {
                    throw new MalformedPacketException(ReasonCode.MALFORMED_PACKET);
                }
                byte[] bytes = StringsKt.encodeToByteArray(value);
                packetWriter.writeShort(buffer, w_2.b(bytes.length));
                buffer.writeBytes(v_2.e(bytes));
            } catch (Throwable thrown) {
                // sneakyThrow throws by itself, so the outer throw only satisfies the compiler and
                // is never reached. Any failure, including the null checks above, escapes
                // unchanged.
                throw sneakyThrow(thrown);
            }
        }

        /**
         * Writes the key, then the value, as two length-prefixed strings through writeString.
         * Elements that are not Strings fail the cast with ClassCastException. If the value is
         * rejected, the key is already in the buffer.
         */
        public static void writeUserProperty(PacketWriter packetWriter, MessageBuffer buffer, Pair property) {
            Intrinsics.checkNotNullParameter(buffer, "$receiver");
            Intrinsics.checkNotNullParameter(property, "value");
            packetWriter.writeString(buffer, (String) property.getFirst());
            packetWriter.writeString(buffer, (String) property.getSecond());
        }

        /**
         * The unchecked cast to T is erased at runtime, and T is inferred as RuntimeException at
         * the call site. That is how a checked exception leaves writeString without a throws
         * clause.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * This is the interface's single abstract method; every write method below has a default.
     */
    byte[] getBytes();

    /**
     * Each default forwards to the Codec method of the same name with this writer. Overriding one
     * here therefore also redirects the Codec calls made through packetWriter.
     */
    default void writeBinary(MessageBuffer messageBuffer, byte[] data) {
        Codec.writeBinary(this, messageBuffer, data);
    }

    default void writeByteValue(MessageBuffer messageBuffer, int value) {
        Codec.writeByteValue(this, messageBuffer, value);
    }

    default void writeInt(MessageBuffer messageBuffer, int value) {
        Codec.writeInt(this, messageBuffer, value);
    }

    /**
     * Overriding this also changes the length prefixes of writeBinary and writeString, since both
     * call it through the writer.
     */
    default void writeShort(MessageBuffer messageBuffer, int value) {
        Codec.writeShort(this, messageBuffer, value);
    }

    /**
     * Overriding this also changes writeUserProperty and every string property written by
     * encodeProperties.
     */
    default void writeString(MessageBuffer messageBuffer, String value) {
        Codec.writeString(this, messageBuffer, value);
    }

    default void writeUserProperty(MessageBuffer messageBuffer, Pair userProperty) {
        Codec.writeUserProperty(this, messageBuffer, userProperty);
    }
}
