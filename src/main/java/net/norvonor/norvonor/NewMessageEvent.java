/*
 * Bundles one message's muuid, juuid, text, mdate string and integer direction. The constructor
 * sets all of them, and they are exposed as public fields.
 */
package net.norvonor.norvonor;

public class NewMessageEvent {
    public String muuid;
    public String juuid;
    public String message;
    public String mdate;
    public int direction;
    public NewMessageEvent(String muuid, String juuid, String message, String mdate, int direction)
    {
        this.muuid = muuid;
        this.juuid = juuid;
        this.message = message;
        this.mdate = mdate;
        this.direction = direction;
    }
}
