/*
 * Carries a show flag set by the constructor; mdate starts null.
 */
package net.norvonor.norvonor;

/**
 *  Request for archived chats.
 */
public class ArchivedChatsEvent {
    public boolean show = false;
    public Long    mdate = null;
    public ArchivedChatsEvent(boolean show) {
        this.show = show;
    }
}
