/*
 * Encodes and decodes the MQTT 5 DISCONNECT packet, which carries a reason code and optional
 * properties. getBytes always writes the reason code byte followed by the encoded properties.
 * parsePacket also accepts shorter bodies: an empty body means SUCCESS, and a body holding only
 * the reason code means no properties. Both directions check the reason code against the same
 * validReasonCodes list.
 */
package mqtt.packet

import app.mqtt.PacketReader
import app.mqtt.PacketType
import app.mqtt.PacketWriter
import app.mqtt.base.MqttDisconnect
import app.mqtt.io.MessageBuffer
import app.mqtt.io.MessageReader
import app.mqtt.protocol.MalformedPacketException

class Mqtt5Disconnect(
    val reasonCode: ReasonCode,
    val properties: MqttProperties = MqttProperties()
) : MqttDisconnect(), PacketWriter {

    override fun getBytes(): ByteArray {
        // A code outside validReasonCodes fails with IllegalArgumentException before anything is
        // written, whereas parsing reports PROTOCOL_ERROR for the same case.
        require(validReasonCodes.contains(reasonCode)) { "Invalid reason code" }
        val buffer = MessageBuffer()
        writeByteValue(buffer, reasonCode.value())
        buffer.write(encodeProperties(properties, disconnectPropertyIds))
        val data = buffer

        return buildPacket(data, PacketType.DISCONNECT, 0)
    }

    companion object Decoder : PacketReader {
        private val disconnectPropertyIds = listOf(
            PropertyId.SESSION_EXPIRY_INTERVAL,
            PropertyId.SERVER_REFERENCE,
            PropertyId.REASON_STRING,
            PropertyId.USER_PROPERTY
        )

        /**
         * Reason codes permitted in a DISCONNECT. ReasonCode.fromValue can map a byte to a code
         * that exists but is not allowed here, and this list catches that.
         */
        private val validReasonCodes = listOf(
            ReasonCode.SUCCESS,
            ReasonCode.DISCONNECT_WITH_WILL_MESSAGE,
            ReasonCode.UNSPECIFIED_ERROR,
            ReasonCode.MALFORMED_PACKET,
            ReasonCode.PROTOCOL_ERROR,
            ReasonCode.IMPLEMENTATION_SPECIFIC_ERROR,
            ReasonCode.NOT_AUTHORIZED,
            ReasonCode.SERVER_BUSY,
            ReasonCode.SERVER_SHUTTING_DOWN,
            ReasonCode.KEEP_ALIVE_TIMEOUT,
            ReasonCode.SESSION_TAKEN_OVER,
            ReasonCode.TOPIC_FILTER_INVALID,
            ReasonCode.TOPIC_NAME_INVALID,
            ReasonCode.RECEIVE_MAXIMUM_EXCEEDED,
            ReasonCode.TOPIC_ALIAS_INVALID,
            ReasonCode.PACKET_TOO_LARGE,
            ReasonCode.MESSAGE_RATE_TOO_HIGH,
            ReasonCode.QUOTA_EXCEEDED,
            ReasonCode.ADMINISTRATIVE_ACTION,
            ReasonCode.PAYLOAD_FORMAT_INVALID,
            ReasonCode.RETAIN_NOT_SUPPORTED,
            ReasonCode.QOS_NOT_SUPPORTED,
            ReasonCode.USE_ANOTHER_SERVER,
            ReasonCode.SERVER_MOVED,
            ReasonCode.SHARED_SUBSCRIPTIONS_NOT_SUPPORTED,
            ReasonCode.CONNECTION_RATE_EXCEEDED,
            ReasonCode.MAXIMUM_CONNECT_TIME,
            ReasonCode.SUBSCRIPTION_IDENTIFIERS_NOT_SUPPORTED,
            ReasonCode.WILDCARD_SUBSCRIPTIONS_NOT_SUPPORTED
        )

        override fun parsePacket(flags: Int, data: ByteArray): Mqtt5Disconnect {
            checkReservedBits(flags)
            // An empty body is the short form: the reason code defaults to SUCCESS and the
            // properties to an empty MqttProperties.
            if (data.isEmpty()) {
                return Mqtt5Disconnect(ReasonCode.SUCCESS)
            }

            val reader = MessageReader(data)
            // An unknown byte value, where fromValue returns null, is MALFORMED_PACKET. A known
            // code that DISCONNECT does not allow is PROTOCOL_ERROR instead.
            val reasonCode = ReasonCode.fromValue(readUInt8(reader)) ?: throw MalformedPacketException(ReasonCode.MALFORMED_PACKET)
            if (reasonCode !in validReasonCodes) throw MalformedPacketException(ReasonCode.PROTOCOL_ERROR)
            // A single reason byte with nothing after it means no property block was sent, so
            // default properties are used instead of calling readProperties.
            if (reader.remaining() == 0) {
                return Mqtt5Disconnect(reasonCode)
            }
            val properties = readProperties(reader, disconnectPropertyIds)

            return Mqtt5Disconnect(reasonCode, properties)
        }
    }
}
