package javax.wireless.messaging;

/**
 * STAND-IN for the WMA (JSR 120) type of the same name, which no registry serves and
 * MicroEmulator lacks. Only the member the game calls.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
