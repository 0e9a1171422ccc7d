/*
 * Checks that MQTT 5 CONNACK, PUBLISH, SUBSCRIBE, UNSUBSCRIBE, SUBACK and UNSUBACK packets built
 * here turn into bytes with getBytes and parse back to the same fields, and that bad input is
 * refused with a specific ReasonCode. Round trips hand a packet's bytes and its companion parser
 * to decode. Error cases either decode hand-built packets or call parsePacket directly with the
 * header flags and the body. That body is the bytes after the first two, which for these short
 * packets are the type byte and a one-byte length.
 */
package mqtt.packet

import app.mqtt.ConnectAcknowledgeFlags
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MqttPushPacketsTest {
    @Test
    fun connAckRoundTripsAndChecksItsFlags() {
        val props = MqttProperties(receiveMaximum = 20, assignedClientIdentifier = "id")
        val back = decode<Mqtt5ConnAck>(Mqtt5ConnAck, Mqtt5ConnAck(ConnectAcknowledgeFlags(true), ReasonCode.NOT_AUTHORIZED, props).getBytes())
        assertEquals(ConnectAcknowledgeFlags(true), back.flags)
        assertEquals(ReasonCode.NOT_AUTHORIZED, back.reasonCode)
        assertEquals(listOf(20, "id"), listOf(back.properties.receiveMaximum, back.properties.assignedClientIdentifier))
        // The flags byte 2 sets a reserved CONNACK bit, since only bit 0 may be set, so the packet
        // must be rejected as malformed.
        expectReason(ReasonCode.MALFORMED_PACKET) { decode<Any>(Mqtt5ConnAck, byteArrayOf(0x20, 3, 2, 0, 0)) }
    }

    @Test
    fun publishAtQosZeroRoundTrips() {
        val bytes = Mqtt5Publish("a/b", "hi".toByteArray(), retain = true).getBytes()
        // 0x31 is packet type 3 (PUBLISH) with only the retain bit set, so QoS is 0 and DUP is
        // clear.
        assertEquals(0x31, bytes[0].toInt())
        val back = decode<Mqtt5Publish>(Mqtt5Publish, bytes)
        assertEquals(listOf("a/b", "hi", true), listOf(back.topic, back.payload.decodeToString(), back.retain))
        // Flags 2 ask for QoS 1, which this parser refuses, while flags 8 set DUP on a QoS 0
        // message, which MQTT forbids.
        expectReason(ReasonCode.QOS_NOT_SUPPORTED) { Mqtt5Publish.parsePacket(2, bytes.copyOfRange(2, bytes.size)) }
        expectReason(ReasonCode.MALFORMED_PACKET) { Mqtt5Publish.parsePacket(8, bytes.copyOfRange(2, bytes.size)) }
        // A topic name may not hold the # wildcard, unlike a topic filter.
        expectReason(ReasonCode.TOPIC_NAME_INVALID) { decode<Any>(Mqtt5Publish, Mqtt5Publish("a/#", ByteArray(0)).getBytes()) }
    }

    @Test
    fun subscribeAndUnsubscribeRoundTrip() {
        val subscribe = Mqtt5Subscribe(7, listOf("a/+" to 0, "b/#" to 1)).getBytes()
        // 0x82 is type 8 (SUBSCRIBE) with the fixed flags 0010 that MQTT requires.
        assertEquals(0x82, subscribe[0].toInt() and 0xFF)
        val back = decode<Mqtt5Subscribe>(Mqtt5Subscribe, subscribe)
        assertEquals(listOf(7, listOf("a/+" to 0, "b/#" to 1)), listOf(back.packetId, back.subscriptions))
        val unsubscribe = decode<Mqtt5Unsubscribe>(Mqtt5Unsubscribe, Mqtt5Unsubscribe(8, listOf("a/+")).getBytes())
        assertEquals(listOf(8, listOf("a/+")), listOf(unsubscribe.packetId, unsubscribe.topicFilters))
        // An UNSUBSCRIBE must carry at least one filter, so encoding an empty list throws.
        assertThrows(IllegalArgumentException::class.java) { Mqtt5Unsubscribe(9, emptyList()).getBytes() }
    }

    @Test
    fun subscribeErrors() {
        // The body is packet id 0,7, empty properties, then the filter "a" and its options byte 0.
        val body = Mqtt5Subscribe(7, listOf("a" to 0)).getBytes().let { it.copyOfRange(2, it.size) }
        expectReason(ReasonCode.MALFORMED_PACKET) { Mqtt5Subscribe.parsePacket(0, body) }
        // Options byte 3 asks for QoS 3, which does not exist. Flags 0 are wrong for SUBSCRIBE.
        expectReason(ReasonCode.MALFORMED_PACKET) { Mqtt5Subscribe.parsePacket(2, body.copyOf().also { it[it.size - 1] = 3 }) }
        // Packet id and empty properties but no subscription at all count as a protocol error, not
        // a malformed packet.
        expectReason(ReasonCode.PROTOCOL_ERROR) { Mqtt5Subscribe.parsePacket(2, byteArrayOf(0, 7, 0)) }
    }

    @Test
    fun acknowledgementsCarryAReasonPerFilter() {
        val subAck = Mqtt5SubAck(7, listOf(ReasonCode.SUCCESS, ReasonCode.GRANTED_QOS_1, ReasonCode.NOT_AUTHORIZED))
        assertEquals(subAck.reasonCodes, decode<Mqtt5SubAck>(Mqtt5SubAck, subAck.getBytes()).reasonCodes)
        val unsubAck = Mqtt5UnsubAck(8, listOf(ReasonCode.NO_SUBSCRIPTION_EXISTED), MqttProperties(reasonString = "r"))
        val back = decode<Mqtt5UnsubAck>(Mqtt5UnsubAck, unsubAck.getBytes())
        // Re-encoding the parsed UNSUBACK gives identical bytes, so the reason string property
        // survives.
        assertArrayEquals(unsubAck.getBytes(), back.getBytes())
        assertEquals(0xB0, back.getBytes()[0].toInt() and 0xFF)
        // Reason byte 0x03 is not a defined SUBACK reason code.
        expectReason(ReasonCode.MALFORMED_PACKET) { decode<Any>(Mqtt5SubAck, byteArrayOf(0x90.toByte(), 4, 0, 7, 0, 0x03)) }
    }
}
