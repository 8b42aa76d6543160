/*
 * Bus event for a job's loaded history; ChatFragment re-requests while next is non-null.
 */
package net.norvonor.norvonor;

public class ChatsLoadedEvent {
public ChatsLoadedEvent(String juuid, String next) {
    this.juuid = juuid;
    this.next = next;
}

public String juuid;
public String next;
}
