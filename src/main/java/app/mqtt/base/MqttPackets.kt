package app.mqtt.base

import app.mqtt.PacketType

/** DISCONNECT, whatever the protocol version. */
abstract class MqttDisconnect

/** PINGREQ, whatever the protocol version. */
abstract class MqttPingReq

/** PINGRESP: the fixed header alone, the same in every protocol version. */
abstract class MqttPingResp {
    fun getBytes(): ByteArray = byteArrayOf((PacketType.PINGRESP.code shl 4).toByte(), 0)
}
