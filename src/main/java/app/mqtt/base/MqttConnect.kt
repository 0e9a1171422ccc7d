/*
 * Holds the fields of a CONNECT packet for version-specific subclasses and returns each through a
 * same-named accessor. The will topic, will payload, username and password may be null.
 */
package app.mqtt.base

import app.mqtt.ConnectFlags

/** CONNECT's parts that do not depend on the protocol version. */
abstract class MqttConnect(
    private val protocolName: String,
    private val protocolVersion: Int,
    private val connectFlags: ConnectFlags,
    private val keepAlive: Int,
    private val clientId: String,
    private val willTopic: String?,
    private val willPayload: ByteArray?,
    private val username: String?,
    private val password: ByteArray?,
) {
    fun protocolName() = protocolName
    fun protocolVersion() = protocolVersion
    fun connectFlags() = connectFlags
    fun keepAlive() = keepAlive
    fun clientId() = clientId
    fun willTopic() = willTopic
    /**
     * Returns the held array itself, not a copy.
     */
    fun willPayload() = willPayload
    fun username() = username
    fun password() = password
}
