/*
 * Holds comma-separated topic names and a position. RegistrationIntentService reverse-geocodes the
 * position and subscribes one topic per name.
 */
package net.norvonor.norvonor;

public class TopicSubscribeEvent
{
	public String topic;
	public double latitude;
	public double longitude;
	
	public TopicSubscribeEvent(String topic, double latitude, double longitude)
	{
		this.topic = topic;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
