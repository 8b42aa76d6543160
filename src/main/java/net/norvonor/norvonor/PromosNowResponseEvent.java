/*
 * Holds a city, a state and an integer array of dates.
 */
package net.norvonor.norvonor;

public class PromosNowResponseEvent {
  public String city;
  public int[] dates;
  public String state;
}
