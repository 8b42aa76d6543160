// Part of the stand-in for the Facebook SDK, whose servers cannot be reached here: reads the
// signed-in person, albums, photos and deferred app link from /facebook-stub.json on the class
// path.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class FacebookStubData {
    public static JSONObject read() throws JSONException {
        InputStream in = FacebookStubData.class.getResourceAsStream("/facebook-stub.json");
        if (in == null) {
            throw new JSONException("facebook-stub.json is not on the class path");
        }
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return new JSONObject(text);
    }
}
