// Stand-in for the Facebook SDK, whose servers cannot be reached here: keeps the application
// context whose SharedPreferences "facebook-stub" hold the signed-in token and profile.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public class FacebookSdk {
    private static Context applicationContext;

    public interface InitializeCallback {
        void onInitialized();
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        sdkInitialize(context);
        callback.onInitialized();
    }

    static SharedPreferences prefs() {
        return applicationContext.getSharedPreferences("facebook-stub", Context.MODE_PRIVATE);
    }
}
