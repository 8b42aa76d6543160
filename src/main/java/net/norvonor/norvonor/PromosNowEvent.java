/*
 * Pairs a state and a city string, given together to the constructor.
 */
package net.norvonor.norvonor;

public class PromosNowEvent {
  public String state;
  public String city;

  public PromosNowEvent(String state, String city) {
    this.state = state;
    this.city = city;
  }
}
