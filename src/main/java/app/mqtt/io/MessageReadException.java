package app.mqtt.io;

/** Thrown when a read needs more bytes than the packet has left. */
public class MessageReadException extends Exception {
    public MessageReadException(String message) {
        super(message);
    }
}
