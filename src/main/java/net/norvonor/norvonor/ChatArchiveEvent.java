/*
 * Carries juuid, direction and optionally usrid; the two-argument constructor leaves usrid null,
 * so a handler must accept a missing usrid.
 */
package net.norvonor.norvonor;

/**
 *  Event for triggering archive of a message
 */
public class ChatArchiveEvent {
    public String juuid;
    public String usrid;
    public int    direction;
    public ChatArchiveEvent(String juuid, int direction) {
        this.juuid = juuid;
        this.direction = direction;
    }
    public ChatArchiveEvent(String juuid, String usrid, int direction) {
        this.juuid = juuid;
        this.usrid = usrid;
        this.direction = direction;
    }
}
