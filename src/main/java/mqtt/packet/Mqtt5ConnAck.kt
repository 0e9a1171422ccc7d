/*
 * Encodes and decodes CONNACK packets. getBytes writes the acknowledge flags byte, the reason code
 * and the properties and wraps them in a fixed header. The companion Decoder, which PushService
 * registers under type 2, checks reserved bits and builds the packet back. PushService then
 * accepts the connection only on ReasonCode.SUCCESS.
 */
package mqtt.packet

import app.mqtt.ConnectAcknowledgeFlags
import app.mqtt.PacketReader
import app.mqtt.PacketType
import app.mqtt.PacketWriter
import app.mqtt.io.MessageBuffer
import app.mqtt.io.MessageReader
import app.mqtt.protocol.MalformedPacketException

/** CONNACK: whether the session was present, the broker's answer to CONNECT and its properties. */
class Mqtt5ConnAck(
    val flags: ConnectAcknowledgeFlags,
    val reasonCode: ReasonCode,
    val properties: MqttProperties = MqttProperties(),
) : PacketWriter {

    override fun getBytes(): ByteArray {
        val buffer = MessageBuffer()
        // Session present is bit 0, and the other bits are written as zero.
        writeByteValue(buffer, if (flags.sessionPresent) 1 else 0)
        writeByteValue(buffer, reasonCode.value())
        buffer.write(encodeProperties(properties, connAckPropertyIds))
        // CONNACK's fixed-header flags are 0.
        return buildPacket(buffer, PacketType.CONNACK, 0)
    }

    companion object Decoder : PacketReader {
        /**
         * The one property list that governs both getBytes and parsePacket.
         */
        private val connAckPropertyIds = listOf(
            PropertyId.SESSION_EXPIRY_INTERVAL,
            PropertyId.RECEIVE_MAXIMUM,
            PropertyId.MAXIMUM_QOS,
            PropertyId.RETAIN_AVAILABLE,
            PropertyId.MAXIMUM_PACKET_SIZE,
            PropertyId.ASSIGNED_CLIENT_IDENTIFIER,
            PropertyId.TOPIC_ALIAS_MAXIMUM,
            PropertyId.REASON_STRING,
            PropertyId.USER_PROPERTY,
            PropertyId.WILDCARD_SUBSCRIPTION_AVAILABLE,
            PropertyId.SUBSCRIPTION_IDENTIFIER_AVAILABLE,
            PropertyId.SHARED_SUBSCRIPTION_AVAILABLE,
            PropertyId.SERVER_KEEP_ALIVE,
            PropertyId.RESPONSE_INFORMATION,
            PropertyId.SERVER_REFERENCE,
            PropertyId.AUTHENTICATION_METHOD,
            PropertyId.AUTHENTICATION_DATA,
        )

        override fun parsePacket(flags: Int, data: ByteArray): Mqtt5ConnAck {
            checkReservedBits(flags)
            val reader = MessageReader(data)
            // Bits 7-1 of the acknowledge flags are reserved.
            val ackFlags = readUInt8(reader)
            // For example, 0x01 passes as session present and 0x03 is malformed.
            if (ackFlags and 0xFE != 0) throw MalformedPacketException(ReasonCode.MALFORMED_PACKET)
            // A reason code value that ReasonCode does not know is malformed.
            val reasonCode = ReasonCode.fromValue(readUInt8(reader)) ?: throw MalformedPacketException(ReasonCode.MALFORMED_PACKET)
            // After the check above, ackFlags is 0 or 1, so a value of 1 means session present.
            return Mqtt5ConnAck(ConnectAcknowledgeFlags(ackFlags == 1), reasonCode, readProperties(reader, connAckPropertyIds))
        }
    }
}
