/*
 * Carries one UserAttrs reference, which the no-arg constructor leaves null.
 */
package net.norvonor.norvonor;

public class UserAttrsUpdateEvent
{
	public UserAttrs ua;
	
	public UserAttrsUpdateEvent(){}
	
	public UserAttrsUpdateEvent(UserAttrs ua) { this.ua = ua; }
}
