/*
 * STAND-IN for the WMA (JSR 120) type of the same name, which no registry serves and
 * MicroEmulator lacks. Only the members the game calls. MicroEmulator has no sms: protocol,
 * so Connector.open("sms://...") fails there and every purchase stays unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
