/*
 * Carries a Facebook id and token plus string settings for a login. The locale constructor stores
 * its value under "locale", and put adds further keys.
 */
package net.norvonor.norvonor;

import java.util.HashMap;

/**
 * Login Event
 */
public class LoginEvent {
    public String fbid;
    public String fbtok;

    public HashMap<String,String> settings = new HashMap<String,String>();

    public LoginEvent(String fbid, String fbtok) {
        this.fbid = fbid;
        this.fbtok = fbtok;
    }

    public LoginEvent(String fbid, String fbtok, String locale) {
        this.fbid = fbid;
        this.fbtok = fbtok;

        put("locale", locale);
    }

    public LoginEvent(String fbid, String fbtok, HashMap<String,String> settings) {
        this.fbid = fbid;
        this.fbtok = fbtok;
        // The given map replaces the empty default by reference, so later put calls write into the
        // caller's map.
        this.settings = settings;
    }

    public void put(String k, String v) {
        settings.put(k,v);
    }
}
