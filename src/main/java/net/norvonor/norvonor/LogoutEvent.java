/*
 * Has no fields, so only its type carries meaning as a message object.
 */
package net.norvonor.norvonor;

public class LogoutEvent {

    public LogoutEvent() {
    }
}
