package app.mqtt.protocol

/** MQTT protocol versions by the level byte that CONNECT carries. */
enum class ProtocolVersion(private val level: Int) {
    MQTT5(5);

    fun level(): Int = level
}
