/*
 * Holds one public integer, pcount, which stays zero until assigned.
 */
package net.norvonor.norvonor;

public class PromoCountResponseEvent {
  public int pcount;
}
