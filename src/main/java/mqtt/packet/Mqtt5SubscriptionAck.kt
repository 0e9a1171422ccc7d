/*
 * Builds and parses the two MQTT 5 acknowledgements that answer SUBSCRIBE and UNSUBSCRIBE. The
 * abstract base writes the packet identifier, the allowed properties and one byte per reason code.
 * Each concrete class fixes the packet type and gets a companion Decoder made from its own
 * constructor reference, so both packets share one writer and one parser.
 */
package mqtt.packet

import app.mqtt.PacketReader
import app.mqtt.PacketType
import app.mqtt.PacketWriter
import app.mqtt.io.MessageBuffer
import app.mqtt.io.MessageReader
import app.mqtt.protocol.MalformedPacketException

/**
 * Only these two properties are written or accepted, and both directions use this same list.
 */
private val ackPropertyIds = listOf(PropertyId.REASON_STRING, PropertyId.USER_PROPERTY)

/**
 * SUBACK and UNSUBACK share one shape: a packet identifier, properties, then a reason code for each
 * topic filter of the request.
 */
abstract class Mqtt5SubscriptionAck(
    private val type: PacketType,
    val packetId: Int,
    val reasonCodes: List<ReasonCode>,
    val properties: MqttProperties,
) : PacketWriter {

    override fun getBytes(): ByteArray {
        val buffer = MessageBuffer()
        writeShort(buffer, packetId)
        buffer.write(encodeProperties(properties, ackPropertyIds))
        // Reason codes follow the properties with no count in front, so a reader learns how many
        // there are only from the bytes left.
        reasonCodes.forEach { writeByteValue(buffer, it.value()) }
        return buildPacket(buffer, type, 0)
    }

    abstract class AckDecoder<T : PacketWriter>(private val make: (Int, List<ReasonCode>, MqttProperties) -> T) : PacketReader {
        override fun parsePacket(flags: Int, data: ByteArray): T {
            checkReservedBits(flags)
            val reader = MessageReader(data)
            val packetId = readUInt16(reader)
            val properties = readProperties(reader, ackPropertyIds)
            val codes = mutableListOf<ReasonCode>()
            // Reads to the last byte. An ack with no reason codes parses to an empty list, and any
            // byte for which ReasonCode.fromValue gives null fails the whole packet as malformed.
            while (reader.remaining() > 0) {
                codes += ReasonCode.fromValue(readUInt8(reader)) ?: throw MalformedPacketException(ReasonCode.MALFORMED_PACKET)
            }
            return make(packetId, codes, properties)
        }
    }
}

class Mqtt5SubAck(packetId: Int, reasonCodes: List<ReasonCode>, properties: MqttProperties = MqttProperties()) :
    Mqtt5SubscriptionAck(PacketType.SUBACK, packetId, reasonCodes, properties) {
    companion object Decoder : AckDecoder<Mqtt5SubAck>(::Mqtt5SubAck)
}

class Mqtt5UnsubAck(packetId: Int, reasonCodes: List<ReasonCode>, properties: MqttProperties = MqttProperties()) :
    Mqtt5SubscriptionAck(PacketType.UNSUBACK, packetId, reasonCodes, properties) {
    companion object Decoder : AckDecoder<Mqtt5UnsubAck>(::Mqtt5UnsubAck)
}
