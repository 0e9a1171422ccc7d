package app.mqtt.protocol;

import mqtt.packet.ReasonCode;

/** A packet that breaks the protocol, with the reason code that says how. */
public class MalformedPacketException extends Exception {
    private final ReasonCode reasonCode;

    public MalformedPacketException(ReasonCode reasonCode) {
        super(reasonCode.name());
        this.reasonCode = reasonCode;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }
}
