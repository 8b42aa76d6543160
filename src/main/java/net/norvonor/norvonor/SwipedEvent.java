/*
 * Carries a string juuid, a long rid and an apply flag, all set by the constructor.
 */
package net.norvonor.norvonor;

public class SwipedEvent 
{
	public String juuid;
	public long rid;
	public boolean apply = false;
	public SwipedEvent(String juuid, long rid, boolean apply)
	{
		this.juuid = juuid;
		this.rid = rid;
		this.apply = apply;
	}
}
