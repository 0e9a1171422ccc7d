/*
 * Encodes and decodes PUBLISH packets limited to QoS 0, so no packet identifier is written or
 * read. getBytes lays out the topic, the properties and the raw payload, with RETAIN as the only
 * fixed-header flag. The Decoder checks the flags, validates the topic with TopicValidator and
 * takes every byte after the properties as the payload. PushService passes decoded packets to
 * onMessage.
 */
package mqtt.packet

import app.mqtt.PacketReader
import app.mqtt.PacketType
import app.mqtt.PacketWriter
import app.mqtt.io.MessageBuffer
import app.mqtt.io.MessageReader
import app.mqtt.protocol.MalformedPacketException
import protocol.TopicValidator

/** PUBLISH at QoS 0: a topic name, properties and the payload; no packet identifier. */
class Mqtt5Publish(
    val topic: String,
    val payload: ByteArray,
    val retain: Boolean = false,
    val properties: MqttProperties = MqttProperties(),
) : PacketWriter {

    override fun getBytes(): ByteArray {
        val buffer = MessageBuffer()
        writeString(buffer, topic)
        buffer.write(encodeProperties(properties, publishPropertyIds))
        // The payload has no length prefix; its length follows from the packet's remaining length.
        buffer.write(payload)
        // The flags are 1 with retain and 0 without, so QoS and DUP stay 0.
        return buildPacket(buffer, PacketType.PUBLISH, if (retain) 1 else 0)
    }

    companion object Decoder : PacketReader {
        private val publishPropertyIds = listOf(
            PropertyId.PAYLOAD_FORMAT_INDICATOR,
            PropertyId.MESSAGE_EXPIRY_INTERVAL,
            PropertyId.TOPIC_ALIAS,
            PropertyId.RESPONSE_TOPIC,
            PropertyId.CORRELATION_DATA,
            PropertyId.USER_PROPERTY,
            PropertyId.SUBSCRIPTION_IDENTIFIER,
            PropertyId.CONTENT_TYPE,
        )

        /** Flags: bit 3 DUP, bits 2-1 QoS, bit 0 RETAIN. Only QoS 0 is taken, and it has no DUP. */
        override fun parsePacket(flags: Int, data: ByteArray): Mqtt5Publish {
            // For example, flags 0x01 pass as a retained message, 0x09 is QoS 0 with DUP and is
            // malformed, 0x06 is QoS 3 and is malformed, and 0x0B is QoS 1 and is not supported.
            when ((flags shr 1) and 3) {
                0 -> if (flags and 0x08 != 0) throw MalformedPacketException(ReasonCode.MALFORMED_PACKET)
                3 -> throw MalformedPacketException(ReasonCode.MALFORMED_PACKET)
                else -> throw MalformedPacketException(ReasonCode.QOS_NOT_SUPPORTED)
            }
            val reader = MessageReader(data)
            val topic = readUtf8String(reader)
            // A topic name that TopicValidator rejects gives TOPIC_NAME_INVALID.
            if (TopicValidator.isInvalid(topic)) throw MalformedPacketException(ReasonCode.TOPIC_NAME_INVALID)
            val properties = readProperties(reader, publishPropertyIds)
            // All bytes left after the properties are the payload, and RETAIN is bit 0 of the
            // flags.
            return Mqtt5Publish(topic, reader.readBytes(reader.remaining()), flags and 1 == 1, properties)
        }
    }
}
