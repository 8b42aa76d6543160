/*
 * Wraps one promo code string, set by the constructor.
 */
package net.norvonor.norvonor;

public class StorePromoEvent 
{
	public String promoCode;
	
	public StorePromoEvent(String promoCode) { this.promoCode = promoCode; }
}
