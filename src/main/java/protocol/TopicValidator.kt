package protocol

/** MQTT topic names: not empty, no wildcards, no NUL, at most 65535 bytes as UTF-8. */
object TopicValidator {
    @JvmStatic
    fun isInvalid(topic: String): Boolean =
        topic.isEmpty() || topic.any { it == '+' || it == '#' || it == '\u0000' } ||
            topic.encodeToByteArray().size > 65535
}
