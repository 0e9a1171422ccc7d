/*
 * Encodes and decodes the MQTT 5 CONNECT packet. getBytes writes the variable header (protocol
 * name, level 5, flag byte, keep-alive, connect properties), then the payload fields in a fixed
 * order. The companion Decoder's parsePacket reads them back in that same order, so the two must
 * change together. The will, username and password bits of ConnectFlags alone decide which
 * optional payload fields appear. The two property-id lists in the companion limit which
 * properties each section may encode or accept.
 */
package mqtt.packet

import app.mqtt.ConnectFlags
import app.mqtt.PacketReader
import app.mqtt.PacketType
import app.mqtt.PacketWriter
import app.mqtt.base.MqttConnect
import app.mqtt.io.MessageBuffer
import app.mqtt.io.MessageReader
import app.mqtt.protocol.MalformedPacketException
import app.mqtt.protocol.ProtocolVersion

/**
 * Represents an MQTT "Connect" packet.
 *
 * The "Connect" packet contains information about the client and the session, including the client identifier,
 * authentication details, and the optional "Will" message.
 */
class Mqtt5Connect(
    protocolName: String,
    connectFlags: ConnectFlags,
    keepAlive: Int,
    clientID: String,
    private val properties: MqttProperties,
    private val willProperties: MqttProperties?,
    willTopic: String?,
    willPayload: ByteArray?,
    username: String?,
    password: ByteArray?,
) : MqttConnect(
    protocolName,
    ProtocolVersion.MQTT5.level(),
    connectFlags,
    keepAlive,
    clientID,
    willTopic,
    willPayload,
    username,
    password,
), PacketWriter {

    /**
     * Builds the body in a MessageBuffer and wraps it with buildPacket as a CONNECT packet. The
     * protocol name and level are written as the literals "MQTT" and 5, not taken from the
     * constructor's protocolName.
     */
    override fun getBytes(): ByteArray {
        val buffer = MessageBuffer()

        //write variable header
        writeString(buffer, "MQTT")

        writeByteValue(buffer, 5)
        writeByteValue(buffer, connectFlags().encode())
        writeShort(buffer, keepAlive())
        buffer.write(
            encodeProperties(
                properties, connectPropertyIds
            )
        )

        //Payload
        writeString(buffer, clientId())

        // Will properties, will topic and will payload follow the client ID when the will flag is set
        try {
            // With the will bit set, willProperties, willTopic and willPayload must all be
            // non-null. A `!!` on a null throws NullPointerException, which the catch below turns
            // into MalformedPacketException. With the bit clear, these fields are skipped even
            // when they hold values.
            if (connectFlags().will) {
                buffer.write(
                    encodeProperties(
                        willProperties!!, willPropertyIds
                    )
                )
                writeString(buffer, willTopic()!!)
                writeBinary(buffer, willPayload()!!)
            }
        } catch (e: NullPointerException) {
            throw MalformedPacketException(ReasonCode.MALFORMED_PACKET)
        }

        // Username and then password come last, matching the read order in parsePacket. Each is
        // written only when its flag bit is set, and a null value under a set bit is reported as
        // MALFORMED_PACKET.
        try {
            if (connectFlags().username) writeString(buffer, username()!!)
        } catch (e: NullPointerException) {
            throw MalformedPacketException(ReasonCode.MALFORMED_PACKET)
        }

        try {
            if (connectFlags().password) writeBinary(buffer, password()!!)
        } catch (e: NullPointerException) {
            throw MalformedPacketException(ReasonCode.MALFORMED_PACKET)
        }

        return buildPacket(buffer, PacketType.CONNECT, 0)
    }


    companion object Decoder : PacketReader {

        /**
         * Property ids allowed in the CONNECT variable header; the same list is passed to
         * encodeProperties when writing and to readProperties when parsing.
         */
        private val connectPropertyIds = listOf(
            PropertyId.SESSION_EXPIRY_INTERVAL,
            PropertyId.AUTHENTICATION_METHOD,
            PropertyId.AUTHENTICATION_DATA,
            PropertyId.REQUEST_PROBLEM_INFORMATION,
            PropertyId.REQUEST_RESPONSE_INFORMATION,
            PropertyId.RECEIVE_MAXIMUM,
            PropertyId.TOPIC_ALIAS_MAXIMUM,
            PropertyId.USER_PROPERTY,
            PropertyId.MAXIMUM_PACKET_SIZE,
        )

        /**
         * Property ids allowed in the will properties block, which sits between the client ID and
         * the will topic on the wire.
         */
        private val willPropertyIds: List<PropertyId> = listOf(
            PropertyId.PAYLOAD_FORMAT_INDICATOR,
            PropertyId.MESSAGE_EXPIRY_INTERVAL,
            PropertyId.CONTENT_TYPE,
            PropertyId.RESPONSE_TOPIC,
            PropertyId.CORRELATION_DATA,
            PropertyId.WILL_DELAY_INTERVAL,
            PropertyId.USER_PROPERTY,
        )

        /**
         * Reads fields strictly in wire order. Any failed check stops the parse with
         * MalformedPacketException, so no partly built packet is returned.
         */
        override fun parsePacket(flags: Int, data: ByteArray): Mqtt5Connect {
            //check reserved bit
            checkReservedBits(flags)

            val reader = MessageReader(data)

            //read variable header
            val protocolName = readUtf8String(reader).let {
                // Only the exact name "MQTT" is accepted. Anything else is reported as
                // UNSUPPORTED_PROTOCOL_VERSION, the same code used for a wrong level.
                if (it == "MQTT") {
                    it
                } else {
                    throw MalformedPacketException(ReasonCode.UNSUPPORTED_PROTOCOL_VERSION)
                }
            }
            // Masking with 0xff reads the byte as unsigned, so a raw byte of -1 becomes 255 rather
            // than -1 and is then rejected as not 5.
            val protocolVersion = reader.readByte().toInt() and 0xff
            if (protocolVersion != 5) {
                throw MalformedPacketException(ReasonCode.UNSUPPORTED_PROTOCOL_VERSION)
            }

            val connectFlags = ConnectFlags.fromByte(reader.readByte().toInt() and 0xff)

            val keepAlive = readUInt16(reader)
            val properties = readProperties(reader, connectPropertyIds)
            if (properties.authenticationMethod == null && properties.authenticationData != null) {
                // Authentication data without an authentication method is rejected
                throw MalformedPacketException(ReasonCode.PROTOCOL_ERROR)
            }

            //payload
            val clientId = readUtf8String(reader)

            // Will properties, topic and message are read as a group only when the will bit is
            // set. A clear bit leaves all three null, matching what getBytes writes.
            val willProperties = if (connectFlags.will) {
                readProperties(reader, willPropertyIds)
            } else null
            val willTopic = if (connectFlags.will) readUtf8String(reader) else null
            val willMessage = if (connectFlags.will) readBinaryData(reader) else null

            val username = if (connectFlags.username) readUtf8String(reader) else null
            val password = if (connectFlags.password) readBinaryData(reader) else null

            return Mqtt5Connect(
                protocolName,
                connectFlags,
                keepAlive,
                clientId,
                properties = properties,
                willProperties = willProperties,
                willTopic,
                willMessage,
                username,
                password
            )
        }
    }
}
