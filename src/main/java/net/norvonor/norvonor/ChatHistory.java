/*
 * Holds a job id, a next value and an array of chat history rows.
 */
package net.norvonor.norvonor;

public class ChatHistory {
public String juuid;
public String next;
public DbChatHistory[] chats;
}
