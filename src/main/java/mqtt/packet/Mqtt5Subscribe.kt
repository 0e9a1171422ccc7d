/*
 * Encodes and decodes SUBSCRIBE packets. PushService builds them for one topic with options 0,
 * meaning maximum QoS 0 and no other options. getBytes writes the packet identifier, the
 * properties and then each filter with its options byte, under fixed-header flags 0010. The
 * Decoder checks those flags and each options byte and requires at least one filter.
 */
package mqtt.packet

import app.mqtt.PacketReader
import app.mqtt.PacketType
import app.mqtt.PacketWriter
import app.mqtt.io.MessageBuffer
import app.mqtt.io.MessageReader
import app.mqtt.protocol.MalformedPacketException

/**
 * SUBSCRIBE: a packet identifier, properties and topic filters, each with its options byte (bits
 * 1-0 the maximum QoS, bit 2 no local, bit 3 retain as published, bits 5-4 retain handling).
 */
class Mqtt5Subscribe(
    val packetId: Int,
    val subscriptions: List<Pair<String, Int>>,
    val properties: MqttProperties = MqttProperties(),
) : PacketWriter {

    override fun getBytes(): ByteArray {
        // An empty list throws IllegalArgumentException before anything is written.
        require(subscriptions.isNotEmpty()) { "No topic filter" }
        val buffer = MessageBuffer()
        writeShort(buffer, packetId)
        buffer.write(encodeProperties(properties, subscribePropertyIds))
        for ((filter, options) in subscriptions) {
            writeString(buffer, filter)
            writeByteValue(buffer, options)
        }
        // SUBSCRIBE must carry the flags 0010.
        return buildPacket(buffer, PacketType.SUBSCRIBE, 2)
    }

    companion object Decoder : PacketReader {
        private val subscribePropertyIds = listOf(PropertyId.SUBSCRIPTION_IDENTIFIER, PropertyId.USER_PROPERTY)

        override fun parsePacket(flags: Int, data: ByteArray): Mqtt5Subscribe {
            // SUBSCRIBE's fixed-header flags are 0010.
            if (flags != 2) throw MalformedPacketException(ReasonCode.MALFORMED_PACKET)
            val reader = MessageReader(data)
            // The identifier that the matching SUBACK echoes.
            val packetId = readUInt16(reader)
            val properties = readProperties(reader, subscribePropertyIds)
            val subscriptions = mutableListOf<Pair<String, Int>>()
            // Filter entries are read until the body is used up.
            while (reader.remaining() > 0) {
                val filter = readUtf8String(reader)
                val options = readUInt8(reader)
                // Rejected options are reserved bits 7-6, QoS 3 and retain handling 3. For
                // example, 0x25 passes as QoS 1 with no local and retain handling 2, while 0x03
                // and 0x30 are malformed.
                if (options and 0xC0 != 0 || options and 3 == 3 || options and 0x30 == 0x30) {
                    throw MalformedPacketException(ReasonCode.MALFORMED_PACKET)
                }
                subscriptions += filter to options
            }
            // A SUBSCRIBE with no filter is a protocol error rather than a malformed packet.
            if (subscriptions.isEmpty()) throw MalformedPacketException(ReasonCode.PROTOCOL_ERROR)
            return Mqtt5Subscribe(packetId, subscriptions, properties)
        }
    }
}
