/*
 * Wraps a string-to-string map; the constructor keeps the given map itself, not a copy.
 */
package net.norvonor.norvonor;

import java.util.HashMap;

public class NewNotificationEvent {
    public HashMap<String,String> message;
    public NewNotificationEvent(HashMap<String,String> message) { this.message = message; }
}
