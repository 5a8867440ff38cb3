/*
 * STAND-IN for the WMA (JSR 120) type of the same name, which no registry serves and
 * MicroEmulator lacks. Only the member the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
