/*
 * Wraps one promo code string, set by the constructor.
 */
package net.norvonor.norvonor;

public class UsePromoEvent
{
	public String promoCode;
	
	public UsePromoEvent(String promoCode) { this.promoCode = promoCode; }
}
