/*
 * Immutable value holding the session-present flag of a connect acknowledgement; equals, hashCode
 * and toString depend only on that flag, so two instances with the same flag are interchangeable.
 */
package app.mqtt;

public final class ConnectAcknowledgeFlags {

    private final boolean sessionPresent;

    public ConnectAcknowledgeFlags(boolean sessionPresent) {
        this.sessionPresent = sessionPresent;
    }

    public final boolean getSessionPresent() {
        return sessionPresent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConnectAcknowledgeFlags)) return false;

        ConnectAcknowledgeFlags that = (ConnectAcknowledgeFlags) o;

        return sessionPresent == that.sessionPresent;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(sessionPresent);
    }

    @Override
    public String toString() {
        return "ConnectAcknowledgeFlags(sessionPresentFlag=" + sessionPresent + ")";
    }
}
