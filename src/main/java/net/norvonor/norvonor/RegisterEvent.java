/*
 * Carries a token and a string-to-string settings map. The locale constructor stores the locale
 * under "locale". The map constructor adopts the caller's map instance, so put writes into that
 * map.
 */
package net.norvonor.norvonor;

import java.util.HashMap;

public class RegisterEvent 
{
	public String fbtok;
	public HashMap<String, String> settings = new HashMap<String, String>();
	
	public RegisterEvent(String fbtok) { this.fbtok = fbtok; }

	public RegisterEvent(String fbtok, String locale)
	{
		this.fbtok = fbtok;
		this.put("locale", locale);
	}
	
	public RegisterEvent(String fbtok, HashMap<String, String> settings)
	{
		this.fbtok = fbtok;
		this.settings = settings;
	}

	public void put(String k, String v) { settings.put(k, v); }
}
