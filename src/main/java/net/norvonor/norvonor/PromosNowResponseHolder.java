/*
 * Wraps one PromosNowResponseEvent in promo, which is null until set.
 */
package net.norvonor.norvonor;

public class PromosNowResponseHolder {
  public PromosNowResponseEvent promo;
}
