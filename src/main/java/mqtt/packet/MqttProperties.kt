package mqtt.packet

import a5.w_2

/** An MQTT 5 property set: each single-valued property is null until set. */
class MqttProperties(
    var payloadFormatIndicator: w_2? = null,
    var messageExpiryInterval: w_2? = null,
    var contentType: String? = null,
    var responseTopic: String? = null,
    var correlationData: ByteArray? = null,
    var sessionExpiryInterval: w_2? = null,
    var assignedClientIdentifier: String? = null,
    var serverKeepAlive: w_2? = null,
    var authenticationMethod: String? = null,
    var authenticationData: ByteArray? = null,
    var requestProblemInformation: w_2? = null,
    var willDelayInterval: w_2? = null,
    var requestResponseInformation: w_2? = null,
    var responseInformation: String? = null,
    var serverReference: String? = null,
    var reasonString: String? = null,
    var receiveMaximum: w_2? = null,
    var topicAliasMaximum: w_2? = null,
    var topicAlias: w_2? = null,
    var maximumQos: w_2? = null,
    var retainAvailable: w_2? = null,
    var maximumPacketSize: w_2? = null,
    var wildcardSubscriptionAvailable: w_2? = null,
    var subscriptionIdentifierAvailable: w_2? = null,
    var sharedSubscriptionAvailable: w_2? = null,
    val subscriptionIdentifiers: MutableList<w_2> = mutableListOf(),
    val userProperties: MutableList<Pair<String, String>> = mutableListOf(),
) {
    fun addUserProperty(property: Pair<String, String>) {
        userProperties.add(property)
    }
}
