/*
 * Holds one public string array and has no behaviour.
 */
package net.norvonor.norvonor;

public class ReadChats
{
	public String[] readChats;
}
