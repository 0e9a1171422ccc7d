/*
 * Holds the MQTT 5 properties one packet may carry, as mutable fields that encoders read and
 * decoders fill in. Single-valued properties stay null when absent. Subscription identifiers and
 * user properties are lists because they may repeat, so a default instance carries no properties
 * at all.
 */
package mqtt.packet

/** An MQTT 5 property set: each single-valued property is null until set. */
class MqttProperties(
    var payloadFormatIndicator: Int? = null,
    var messageExpiryInterval: Int? = null,
    var contentType: String? = null,
    var responseTopic: String? = null,
    var correlationData: ByteArray? = null,
    var sessionExpiryInterval: Int? = null,
    var assignedClientIdentifier: String? = null,
    var serverKeepAlive: Int? = null,
    var authenticationMethod: String? = null,
    var authenticationData: ByteArray? = null,
    var requestProblemInformation: Int? = null,
    var willDelayInterval: Int? = null,
    var requestResponseInformation: Int? = null,
    var responseInformation: String? = null,
    var serverReference: String? = null,
    var reasonString: String? = null,
    var receiveMaximum: Int? = null,
    var topicAliasMaximum: Int? = null,
    var topicAlias: Int? = null,
    var maximumQos: Int? = null,
    var retainAvailable: Int? = null,
    var maximumPacketSize: Int? = null,
    var wildcardSubscriptionAvailable: Int? = null,
    var subscriptionIdentifierAvailable: Int? = null,
    var sharedSubscriptionAvailable: Int? = null,
    val subscriptionIdentifiers: MutableList<Int> = mutableListOf(),
    val userProperties: MutableList<Pair<String, String>> = mutableListOf(),
) {
    /**
     * Appends and never replaces, so the same name can appear more than once, as MQTT 5 allows for
     * user properties.
     */
    fun addUserProperty(property: Pair<String, String>) {
        userProperties.add(property)
    }
}
