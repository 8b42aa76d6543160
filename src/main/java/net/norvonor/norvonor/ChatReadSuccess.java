/*
 * Bus event with no fields; its type alone is the signal.
 */
package net.norvonor.norvonor;

public class ChatReadSuccess {
}
