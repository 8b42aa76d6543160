package net.norvonor.norvonor;

import android.content.Context;

import com.orm.SugarApp;

/**
 * The application class that the manifest names. SugarApp starts Sugar; the context is kept for
 * NorvonorUtils' static helpers.
 */
public class NorvonorApp extends SugarApp {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
