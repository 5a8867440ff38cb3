/*
 * STAND-IN for the WMA (JSR 120) type of the same name, which no registry serves and
 * MicroEmulator lacks. Phones supply the real one; the game calls none of its members.
 */
package javax.wireless.messaging;

public interface Message {
}
