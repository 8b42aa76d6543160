/*
 * Bus event with the juuid of a chat whose new-message marker was cleared.
 */
package net.norvonor.norvonor;

public class ChatReadEvent {
public ChatReadEvent(String juuid) {
    this.juuid = juuid;
}
public String juuid;
}
