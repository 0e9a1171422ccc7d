/*
 * Encodes and decodes the MQTT 5 PINGREQ packet, which has no variable header or payload. getBytes
 * wraps an empty buffer, and parsePacket accepts only an empty body after checking the reserved
 * flag bits.
 */
package mqtt.packet

import app.mqtt.PacketReader
import app.mqtt.PacketType
import app.mqtt.PacketWriter
import app.mqtt.base.MqttPingReq
import app.mqtt.io.MessageBuffer
import app.mqtt.protocol.MalformedPacketException

class Mqtt5PingReq : MqttPingReq(), PacketWriter {

    override fun getBytes(): ByteArray {
        val data = MessageBuffer()

        return buildPacket(data, PacketType.PINGREQ, 0)
    }

    companion object Decoder : PacketReader {
        override fun parsePacket(flags: Int, data: ByteArray): Mqtt5PingReq {
            checkReservedBits(flags)
            if (data.isNotEmpty()) {
                throw MalformedPacketException(ReasonCode.MALFORMED_PACKET)
            }

            return Mqtt5PingReq()
        }
    }
}
