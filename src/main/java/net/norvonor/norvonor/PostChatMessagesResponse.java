package net.norvonor.norvonor;

/**
 * Answer to userChat: the msgdate strings of the held messages the server stored.
 */
public class PostChatMessagesResponse {
    public String[] mdates;
}
