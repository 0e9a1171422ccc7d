/*
 * Round-trips MQTT 5 packets through the app's codec and checks the reason codes its decoder
 * raises for bad input. Packets are encoded with getBytes. decode then skips the type byte, reads
 * the remaining length as a variable byte integer, and passes the low nibble of the first byte
 * plus exactly that many body bytes to the packet's companion parser. expectReason requires a
 * MalformedPacketException with a given code, while some cases expect a plain
 * IllegalArgumentException instead.
 */
package mqtt.packet

import app.mqtt.ConnectAcknowledgeFlags
import app.mqtt.ConnectFlags
import app.mqtt.PacketReader
import app.mqtt.PacketWriter
import app.mqtt.io.MessageBuffer
import app.mqtt.io.MessageReader
import app.mqtt.io.PacketWriteUtil
import app.mqtt.protocol.MalformedPacketException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Splits a packet into its fixed header and body and hands them to the decoder. */
fun <T> decode(decoder: PacketReader, bytes: ByteArray): T {
    // The first byte holds the packet type and header flags; the remaining length starts right
    // after it.
    val reader = MessageReader(bytes.copyOfRange(1, bytes.size))
    val length = PacketWriteUtil.readVarInt(reader)
    @Suppress("UNCHECKED_CAST")
    return decoder.parsePacket(bytes[0].toInt() and 0x0F, reader.readBytes(length)) as T
}

fun expectReason(code: ReasonCode, block: () -> Unit) {
    // Any other exception type, or a different code, fails the test.
    assertEquals(code, assertThrows(MalformedPacketException::class.java) { block() }.reasonCode)
}

class MqttCodecTest {
    /**
     * Every field is filled; the flags decide which of them the encoding keeps.
     */
    private fun connect(
        flags: ConnectFlags,
        properties: MqttProperties = MqttProperties(),
        will: MqttProperties? = MqttProperties(),
        willTopic: String? = "w/t",
    ) = Mqtt5Connect("MQTT", flags, 30, "client", properties, will, willTopic, byteArrayOf(9), "user", byteArrayOf(1, 2))

    @Test
    fun connectRoundTripsWithWillUsernameAndPassword() {
        val props = MqttProperties(sessionExpiryInterval = 60).apply { addUserProperty("k" to "v") }
        val flags = ConnectFlags(username = true, password = true, will = true, willQos = 1)
        // 0x10 is CONNECT in the high nibble with zero flags.
        val bytes = connect(flags, props, MqttProperties(contentType = "text/plain")).getBytes()
        assertEquals(0x10, bytes[0].toInt())
        val back = decode<Mqtt5Connect>(Mqtt5Connect, bytes)
        assertEquals(flags, back.connectFlags())
        assertEquals(listOf(30, "client", "w/t", "user"), listOf(back.keepAlive(), back.clientId(), back.willTopic(), back.username()))
        assertArrayEquals(byteArrayOf(9), back.willPayload())
        assertArrayEquals(byteArrayOf(1, 2), back.password())
        // Re-encoding the decoded packet must give identical bytes.
        assertArrayEquals(bytes, back.getBytes())
    }

    @Test
    fun connectWithoutWillOrCredentialsSkipsThem() {
        val back = decode<Mqtt5Connect>(Mqtt5Connect, connect(ConnectFlags(cleanStart = true)).getBytes())
        // With their flags off, the will topic, username and password decode as null even though
        // the constructor got them.
        assertEquals(listOf(null, null, null), listOf(back.willTopic(), back.username(), back.password()))
        assertEquals(5, back.protocolVersion())
    }

    @Test
    fun disconnectRoundTrips() {
        val success = Mqtt5Disconnect(ReasonCode.SUCCESS).getBytes()
        // SUCCESS with no properties encodes as reason 0 and property length 0, a remaining length
        // of 2; an empty body also decodes as SUCCESS.
        assertArrayEquals(byteArrayOf(0xE0.toByte(), 2, 0, 0), success)
        assertEquals(ReasonCode.SUCCESS, decode<Mqtt5Disconnect>(Mqtt5Disconnect, byteArrayOf(0xE0.toByte(), 0)).reasonCode)
        // Content type is not a DISCONNECT property: encoding drops it, while the reason string
        // and user property survive.
        val props = MqttProperties(reasonString = "bye", contentType = "dropped").apply { addUserProperty("a" to "b") }
        val back = decode<Mqtt5Disconnect>(Mqtt5Disconnect, Mqtt5Disconnect(ReasonCode.SERVER_BUSY, props).getBytes())
        assertEquals(ReasonCode.SERVER_BUSY, back.reasonCode)
        assertEquals("bye", back.properties.reasonString)
        assertNull(back.properties.contentType)
        assertEquals(listOf("a" to "b"), back.properties.userProperties)
    }

    @Test
    fun pingsAreTheFixedHeaderAlone() {
        assertArrayEquals(byteArrayOf(0xC0.toByte(), 0), Mqtt5PingReq().getBytes())
        assertArrayEquals(byteArrayOf(0xD0.toByte(), 0), Mqtt5PingResp().getBytes())
        decode<Mqtt5PingReq>(Mqtt5PingReq, Mqtt5PingReq().getBytes())
        decode<Mqtt5PingResp>(Mqtt5PingResp, Mqtt5PingResp().getBytes())
        // A ping whose remaining length is 1 is malformed.
        expectReason(ReasonCode.MALFORMED_PACKET) { decode<Any>(Mqtt5PingReq, byteArrayOf(0xC0.toByte(), 1, 0)) }
    }

    @Test
    fun connectAcknowledgeFlagsCompareBySessionPresent() {
        assertEquals(ConnectAcknowledgeFlags(true), ConnectAcknowledgeFlags(true))
        assertEquals("ConnectAcknowledgeFlags(sessionPresentFlag=false)", ConnectAcknowledgeFlags(false).toString())
    }

    @Test
    fun headerAndProtocolErrors() {
        // Flags of 2 make it malformed, while the same empty body with flags 0 decodes as SUCCESS.
        expectReason(ReasonCode.MALFORMED_PACKET) { Mqtt5Disconnect.parsePacket(2, ByteArray(0)) }
        val good = connect(ConnectFlags()).getBytes()
        // Bytes 4..7 hold the protocol name; byte 8 the level.
        expectReason(ReasonCode.UNSUPPORTED_PROTOCOL_VERSION) { decode<Any>(Mqtt5Connect, good.copyOf().also { it[7] = 'X'.code.toByte() }) }
        // Level 4 instead of 5 is also rejected as unsupported.
        expectReason(ReasonCode.UNSUPPORTED_PROTOCOL_VERSION) { decode<Any>(Mqtt5Connect, good.copyOf().also { it[8] = 4 }) }
        // A will flag without a will topic fails already at encoding.
        expectReason(ReasonCode.MALFORMED_PACKET) { connect(ConnectFlags(will = true), willTopic = null).getBytes() }
    }

    @Test
    fun propertyErrors() {
        // An authentication method alone is accepted; authentication data without a method is a
        // protocol error.
        decode<Mqtt5Connect>(Mqtt5Connect, connect(ConnectFlags(), MqttProperties(authenticationMethod = "m")).getBytes())
        val dataOnly = connect(ConnectFlags(), MqttProperties(authenticationData = byteArrayOf(1))).getBytes()
        expectReason(ReasonCode.PROTOCOL_ERROR) { decode<Any>(Mqtt5Connect, dataOnly) }
        // reason byte, then properties: two reason strings, or a content type DISCONNECT does not take.
        val twice = byteArrayOf(0xE0.toByte(), 10, 0, 8, 0x1F, 0, 1, 'a'.code.toByte(), 0x1F, 0, 1, 'b'.code.toByte())
        // Property length 8 covers two reason strings of 4 bytes each: id 0x1F, a two-byte length
        // of 1, and one character.
        expectReason(ReasonCode.PROTOCOL_ERROR) { decode<Any>(Mqtt5Disconnect, twice) }
        // Property id 0x03 with a one-character value makes length 4; this case raises
        // IllegalArgumentException rather than a reason code.
        val notAllowed = byteArrayOf(0xE0.toByte(), 6, 0, 4, 0x03, 0, 1, 'a'.code.toByte())
        assertThrows(IllegalArgumentException::class.java) { decode<Any>(Mqtt5Disconnect, notAllowed) }
        // A '+' wildcard in the will's response topic gives TOPIC_NAME_INVALID.
        val badTopic = connect(ConnectFlags(will = true), will = MqttProperties(responseTopic = "a/+")).getBytes()
        expectReason(ReasonCode.TOPIC_NAME_INVALID) { decode<Any>(Mqtt5Connect, badTopic) }
    }

    @Test
    fun disconnectReasonMustBeAllowed() {
        // GRANTED_QOS_1 cannot be sent as a disconnect reason; encoding throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Mqtt5Disconnect(ReasonCode.GRANTED_QOS_1).getBytes() }
        // Reason byte 0x01 is a protocol error, while 0x03 is malformed.
        expectReason(ReasonCode.PROTOCOL_ERROR) { decode<Any>(Mqtt5Disconnect, byteArrayOf(0xE0.toByte(), 1, 0x01)) }
        expectReason(ReasonCode.MALFORMED_PACKET) { decode<Any>(Mqtt5Disconnect, byteArrayOf(0xE0.toByte(), 1, 0x03)) }
    }

    @Test
    fun stringsMustBeWellFormedUtf8() {
        // A client id ending in a lone high surrogate fails at encoding.
        expectReason(ReasonCode.MALFORMED_PACKET) { Mqtt5Connect("MQTT", ConnectFlags(), 1, "a\uD800", MqttProperties(), null, null, null, null, null).getBytes() }
        // The two-byte length 3 is followed by three bytes that the decoder must reject.
        val body = byteArrayOf(0, 3, 0xED.toByte(), 0xA0.toByte(), 0x80.toByte())
        expectReason(ReasonCode.MALFORMED_PACKET) { Mqtt5Connect.readUtf8String(MessageReader(body)) }
    }

    @Test
    fun fixedWidthIntegersAreBigEndianInOneTwoOrFourBytes() {
        val buffer = MessageBuffer()
        // The packet argument only serves as receiver; each value is written with the high byte
        // first, in one, two and four bytes.
        PacketWriter.PacketWriterDefaults.writeUInt8(Mqtt5PingReq(), buffer, 0x81)
        PacketWriter.PacketWriterDefaults.writeUInt16(Mqtt5PingReq(), buffer, 0x0203)
        PacketWriter.PacketWriterDefaults.writeUInt32(Mqtt5PingReq(), buffer, 0x04050607)
        assertArrayEquals(byteArrayOf(0x81.toByte(), 2, 3, 4, 5, 6, 7), buffer.toByteArray())
    }

    @Test
    fun variableByteIntegersUseOneToFourBytes() {
        // Each pair marks where the size grows at seven bits per byte, and 268435455 is the
        // largest four-byte value.
        for ((value, size) in listOf(0 to 1, 127 to 1, 128 to 2, 16383 to 2, 16384 to 3, 2097151 to 3, 2097152 to 4, 268435455 to 4)) {
            val buffer = MessageBuffer()
            PacketWriteUtil.writeVariableByteInteger(buffer, value)
            assertEquals(size, buffer.size())
            assertEquals(value, PacketWriteUtil.readVarInt(MessageReader(buffer.toByteArray())))
        }
        // Four bytes with the continuation bit set call for a fifth, which is malformed.
        expectReason(ReasonCode.MALFORMED_PACKET) { PacketWriteUtil.readVarInt(MessageReader(byteArrayOf(-1, -1, -1, -1, 1))) }
    }
}
