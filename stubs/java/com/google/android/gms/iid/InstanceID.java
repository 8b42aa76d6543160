// Stand-in for Google Play services, which cannot be had here: one random token per app install,
// kept in the SharedPreferences "gms-stub".
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences prefs = context.getSharedPreferences("gms-stub", Context.MODE_PRIVATE);
            String token = prefs.getString("instance_id_token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("instance_id_token", token).apply();
            }
            return token;
        }
    }
}
