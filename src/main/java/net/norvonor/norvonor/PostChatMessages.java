/*
 * Wraps a list of chat messages, each held as a String array.
 */
package net.norvonor.norvonor;

import java.util.ArrayList;

public class PostChatMessages {
  public ArrayList<String[]> messages;

  public PostChatMessages(ArrayList<String[]> messages) {
    this.messages = messages;
  }
}
