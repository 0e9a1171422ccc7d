/*
 * Keeps one MQTT 5 connection to the push broker on a daemon thread. start reads the broker
 * address from RuntimeConfig, opens a socket and hands it to run. run sends CONNECT, waits for
 * CONNACK, subscribes to the remembered topics and then reads packets until the broker disconnects
 * or the socket fails. subscribe and unsubscribe update the topic set under its lock and, while
 * connected, send the packet at once. A timer sends PINGREQ, and send writes under the service's
 * monitor so that the reader thread, the timer and callers never interleave packet bytes.
 */
package app.push

import android.util.Log
import app.config.RuntimeConfig
import app.mqtt.ConnectFlags
import app.mqtt.PacketReader
import app.mqtt.PacketWriter
import app.mqtt.io.MessageReader
import app.mqtt.io.PacketWriteUtil
import digest.DigestKt
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.Timer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.fixedRateTimer
import kotlin.concurrent.thread
import mqtt.packet.Mqtt5ConnAck
import mqtt.packet.Mqtt5Connect
import mqtt.packet.Mqtt5Disconnect
import mqtt.packet.Mqtt5PingReq
import mqtt.packet.Mqtt5PingResp
import mqtt.packet.Mqtt5Publish
import mqtt.packet.Mqtt5SubAck
import mqtt.packet.Mqtt5Subscribe
import mqtt.packet.Mqtt5UnsubAck
import mqtt.packet.Mqtt5Unsubscribe
import mqtt.packet.MqttProperties
import mqtt.packet.ReasonCode

/** Where the push failures go: android.util.Log under the tag "PushLog". */
object PushLog {
    fun log(message: String) {
        Log.w("PushLog", message)
    }
}

/**
 * Receives push messages as an MQTT 5 client at QoS 0, from the broker that the env config names
 * under [BROKER_KEY] (tcp://host:port). Each PUBLISH goes to [onMessage] as topic and UTF-8 text.
 */
class PushService(private val onMessage: (topic: String, payload: String) -> Unit) {
    /**
     * The insertion order sets the order of resubscription at connect, and a duplicate topic is
     * stored once. Access is guarded by synchronized(topics).
     */
    private val topics = LinkedHashSet<String>()
    private val packetIds = AtomicInteger()

    /**
     * Non-null while a connection is being set up or running. start checks it to avoid a second
     * connection, and run clears it on exit.
     */
    @Volatile
    private var socket: Socket? = null

    /**
     * True only from a SUCCESS CONNACK until run exits.
     */
    @Volatile
    private var connected = false

    fun subscribe(topic: String) {
        synchronized(topics) { topics += topic }
        if (connected) send(Mqtt5Subscribe(nextPacketId(), listOf(topic to 0)))
    }

    fun unsubscribe(topic: String) {
        synchronized(topics) { topics -= topic }
        // When not connected, the topic only leaves the set and is not sent in later
        // subscriptions.
        if (connected) send(Mqtt5Unsubscribe(nextPacketId(), listOf(topic)))
    }

    /** Connects in the background; a missing broker address is logged and nothing starts. */
    fun start() {
        val broker = RuntimeConfig.toMap()[BROKER_KEY]
        if (broker.isNullOrBlank()) {
            PushLog.log("no broker in the env config ($BROKER_KEY)")
            return
        }
        if (socket != null) return
        val connection = Socket()
        socket = connection
        // As a daemon, the thread does not keep the process alive.
        thread(isDaemon = true, name = "push") { run(connection, broker) }
    }

    private fun run(connection: Socket, broker: String) {
        var pinger: Timer? = null
        try {
            val uri = URI(broker)
            connection.connect(InetSocketAddress(uri.host, uri.port), TIMEOUT_MS)
            val input = DataInputStream(connection.getInputStream())
            val flags = ConnectFlags(cleanStart = true)
            // With clean start set, the broker keeps no earlier session. The client identifier
            // comes from DigestKt.randomLetters() on each connection.
            send(Mqtt5Connect("MQTT", flags, KEEP_ALIVE_S, DigestKt.randomLetters(), MqttProperties(), null, null, null, null, null))
            // Both a different first packet and an unknown type (null) end the connection here.
            val ack = readPacket(input) as? Mqtt5ConnAck ?: throw IOException("no CONNACK")
            if (ack.reasonCode != ReasonCode.SUCCESS) {
                PushLog.log("broker refused the connection: ${ack.reasonCode}")
                return
            }
            connected = true
            // The topics are copied under the lock so that sending happens outside it.
            synchronized(topics) { topics.toList() }.forEach { send(Mqtt5Subscribe(nextPacketId(), listOf(it to 0))) }
            // Pings at half the keep-alive keep the session open while nothing arrives.
            val period = KEEP_ALIVE_S * 500L
            // With KEEP_ALIVE_S = 30, the period is 15000 ms, and the first ping goes out one
            // period after connecting.
            pinger = fixedRateTimer("push-ping", true, period, period) { send(Mqtt5PingReq()) }
            while (true) {
                // readPacket blocks. When the stream ends it throws EOFException, which the catch
                // below handles. SUBACK reason codes of 0x80 and above are refusals.
                when (val packet = readPacket(input)) {
                    is Mqtt5Publish -> onMessage(packet.topic, packet.payload.decodeToString())
                    is Mqtt5Disconnect -> {
                        PushLog.log("broker disconnected: ${packet.reasonCode}")
                        return
                    }
                    is Mqtt5SubAck -> packet.reasonCodes.filter { it.value() >= 0x80 }.forEach { PushLog.log("subscribe refused: $it") }
                    else -> Unit
                }
            }
        } catch (e: Exception) {
            // A failure on a socket that is already closed is not logged.
            if (!connection.isClosed) PushLog.log("push connection to $broker failed: ${e.message}")
        } finally {
            pinger?.cancel()
            connected = false
            // Clearing the socket lets a later start open a new connection.
            socket = null
            runCatching { connection.close() }
        }
    }

    /** Reads one packet: the fixed header's type and flags, the remaining length, then the body. */
    private fun readPacket(input: DataInputStream): PacketWriter? {
        // The high nibble is the packet type and the low nibble the flags.
        val header = input.readUnsignedByte()
        val lengthBytes = ArrayList<Byte>()
        do {
            val next = input.readByte()
            lengthBytes += next
        } while (next < 0 && lengthBytes.size < 4)
        // A length whose four bytes all carry the continuation bit makes readVarInt throw
        // MalformedPacketException.
        val body = ByteArray(PacketWriteUtil.readVarInt(MessageReader(lengthBytes.toByteArray())))
        // Blocks until the whole body has arrived, or throws EOFException.
        input.readFully(body)
        // The body of an unknown type, such as PUBACK (4), has already been read, so the stream
        // stays aligned. run ignores the null.
        val decoder: PacketReader = decoders[header shr 4] ?: return null
        return decoder.parsePacket(header and 0x0F, body)
    }

    private fun send(packet: PacketWriter) {
        // With no socket, the packet is dropped.
        val connection = socket ?: return
        try {
            synchronized(this) { connection.getOutputStream().apply { write(packet.getBytes()); flush() } }
        } catch (e: IOException) {
            PushLog.log("push send failed: ${e.message}")
        }
    }

    /**
     * The first call gives 2. The 65535th call gives 65535 % 65535 + 1 = 1, so the ids stay in
     * 1..65535 while the counter is positive.
     */
    private fun nextPacketId(): Int = packetIds.incrementAndGet() % 65535 + 1

    companion object {
        /**
         * RuntimeConfig.load fills this key from the server's plain config values.
         */
        const val BROKER_KEY = "mqttBroker"
        private const val KEEP_ALIVE_S = 30
        private const val TIMEOUT_MS = 5000
        /**
         * The keys are the packet type codes of PacketType: 2 CONNACK, 3 PUBLISH, 9 SUBACK, 11
         * UNSUBACK, 13 PINGRESP and 14 DISCONNECT.
         */
        private val decoders: Map<Int, PacketReader> = mapOf(
            2 to Mqtt5ConnAck, 3 to Mqtt5Publish, 9 to Mqtt5SubAck, 11 to Mqtt5UnsubAck,
            13 to Mqtt5PingResp, 14 to Mqtt5Disconnect,
        )
    }
}
