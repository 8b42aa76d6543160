// Stand-in for Google Play services, which cannot be had here: keeps the subscribed topics as a
// set in the SharedPreferences "gms-stub" (key "topics").
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private final SharedPreferences prefs;

    private GcmPubSub(Context context) {
        prefs = context.getSharedPreferences("gms-stub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    /**
     * Ignores the token and extras and never throws. Play services instead subscribes the token on
     * the GCM server over the network.
     */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        change(topic, true);
    }

    public void unsubscribe(String registrationToken, String topic) throws IOException {
        change(topic, false);
    }

    private void change(String topic, boolean add) {
        synchronized (GcmPubSub.class) {
            Set<String> topics = new HashSet<>(prefs.getStringSet("topics", new HashSet<String>()));
            if (add) {
                topics.add(topic);
            } else {
                topics.remove(topic);
            }
            prefs.edit().putStringSet("topics", topics).apply();
        }
    }
}
