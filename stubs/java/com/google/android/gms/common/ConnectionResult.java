// Stand-in for Google Play services, which cannot be had here: the result code the app compares.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
