/*
 * Builds and parses UNSUBSCRIBE. getBytes writes the packet identifier, the properties limited to
 * user properties, and each filter as a UTF-8 string, with fixed-header flags 2. The companion
 * Decoder reads the same fields back in that order and rejects other flags or an empty filter
 * list.
 */
package mqtt.packet

import app.mqtt.PacketReader
import app.mqtt.PacketType
import app.mqtt.PacketWriter
import app.mqtt.io.MessageBuffer
import app.mqtt.io.MessageReader
import app.mqtt.protocol.MalformedPacketException

/** UNSUBSCRIBE: a packet identifier, properties and the topic filters to drop. */
class Mqtt5Unsubscribe(
    val packetId: Int,
    val topicFilters: List<String>,
    val properties: MqttProperties = MqttProperties(),
) : PacketWriter {

    override fun getBytes(): ByteArray {
        // Throws IllegalArgumentException before anything is written, matching the decoder's
        // PROTOCOL_ERROR for a packet with no filters.
        require(topicFilters.isNotEmpty()) { "No topic filter" }
        val buffer = MessageBuffer()
        writeShort(buffer, packetId)
        buffer.write(encodeProperties(properties, unsubscribePropertyIds))
        topicFilters.forEach { writeString(buffer, it) }
        return buildPacket(buffer, PacketType.UNSUBSCRIBE, 2)
    }

    companion object Decoder : PacketReader {
        private val unsubscribePropertyIds = listOf(PropertyId.USER_PROPERTY)

        override fun parsePacket(flags: Int, data: ByteArray): Mqtt5Unsubscribe {
            // UNSUBSCRIBE's fixed-header flags are 0010.
            if (flags != 2) throw MalformedPacketException(ReasonCode.MALFORMED_PACKET)
            val reader = MessageReader(data)
            val packetId = readUInt16(reader)
            val properties = readProperties(reader, unsubscribePropertyIds)
            val filters = mutableListOf<String>()
            // Filters run to the end of the data, with no count in front of them.
            while (reader.remaining() > 0) filters += readUtf8String(reader)
            if (filters.isEmpty()) throw MalformedPacketException(ReasonCode.PROTOCOL_ERROR)
            return Mqtt5Unsubscribe(packetId, filters, properties)
        }
    }
}
