package app.mqtt

import app.mqtt.protocol.MalformedPacketException
import mqtt.packet.ReasonCode

/** CONNECT's flags byte, from bit 7 down: username, password, will retain, will QoS, will, clean start. */
data class ConnectFlags(
    val username: Boolean = false,
    val password: Boolean = false,
    val willRetain: Boolean = false,
    val willQos: Int = 0,
    val will: Boolean = false,
    val cleanStart: Boolean = true,
) {
    fun encode(): Int =
        (if (username) 0x80 else 0) or (if (password) 0x40 else 0) or (if (willRetain) 0x20 else 0) or
            (willQos shl 3) or (if (will) 0x04 else 0) or (if (cleanStart) 0x02 else 0)

    companion object {
        /** The reserved bit 0 must be clear. */
        @JvmStatic
        fun fromByte(value: Int): ConnectFlags {
            if (value and 0x01 != 0) throw MalformedPacketException(ReasonCode.MALFORMED_PACKET)
            return ConnectFlags(
                value and 0x80 != 0, value and 0x40 != 0, value and 0x20 != 0,
                (value shr 3) and 0x03, value and 0x04 != 0, value and 0x02 != 0,
            )
        }
    }
}
