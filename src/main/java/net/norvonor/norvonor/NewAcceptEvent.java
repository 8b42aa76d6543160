/*
 * Carries one juuid string, set by the constructor, as a message object.
 */
package net.norvonor.norvonor;

public class NewAcceptEvent {
    public String juuid;
    public NewAcceptEvent(String juuid) { this.juuid = juuid; }
}
