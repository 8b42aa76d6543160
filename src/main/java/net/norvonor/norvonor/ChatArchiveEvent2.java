/*
 * Like ChatArchiveEvent, but usrid is always passed and lnext is added; the single constructor
 * sets all four fields.
 */
package net.norvonor.norvonor;

/**
 *  Make a chat request archived.
 */
public class ChatArchiveEvent2 {
    public String juuid;
    public String usrid;
    public int    direction;
    public String lnext;
    public ChatArchiveEvent2(String juuid, String usrid, int direction, String lnext) {
        this.juuid = juuid;
        this.usrid = usrid;
        this.direction = direction;
        this.lnext = lnext;
    }
}
