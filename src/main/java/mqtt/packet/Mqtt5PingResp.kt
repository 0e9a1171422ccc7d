/*
 * Decodes the MQTT 5 PINGRESP packet. parsePacket checks the reserved flag bits and rejects any
 * non-empty body as MALFORMED_PACKET, since the packet carries no fields.
 */
package mqtt.packet

import app.mqtt.PacketReader
import app.mqtt.PacketWriter
import app.mqtt.base.MqttPingResp
import app.mqtt.protocol.MalformedPacketException

class Mqtt5PingResp : MqttPingResp(), PacketWriter {
    companion object Decoder : PacketReader {
        override fun parsePacket(flags: Int, data: ByteArray): Mqtt5PingResp {
            checkReservedBits(flags)
            if (data.isNotEmpty()) {
                throw MalformedPacketException(ReasonCode.MALFORMED_PACKET)
            }

            return Mqtt5PingResp()
        }
    }
}
