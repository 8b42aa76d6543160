package net.norvonor.norvonor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers over the app's default SharedPreferences, resources and Picasso. The context
 * comes from NorvonorApp.
 */
public class NorvonorUtils {
    public static final String SP_JOB_CATS = "jobCats";
    private static final String NEXT = "next";
    private static final String ALNUM =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Picasso picasso;

    /**
     * US state name, as Geocoder's getAdminArea gives it, to its two-letter code.
     */
    public static final Map<String, String> mstates = new HashMap<>();
    static {
        String[] states = {
                "Alabama", "AL", "Alaska", "AK", "Arizona", "AZ", "Arkansas", "AR",
                "California", "CA", "Colorado", "CO", "Connecticut", "CT", "Delaware", "DE",
                "District of Columbia", "DC", "Florida", "FL", "Georgia", "GA", "Hawaii", "HI",
                "Idaho", "ID", "Illinois", "IL", "Indiana", "IN", "Iowa", "IA", "Kansas", "KS",
                "Kentucky", "KY", "Louisiana", "LA", "Maine", "ME", "Maryland", "MD",
                "Massachusetts", "MA", "Michigan", "MI", "Minnesota", "MN", "Mississippi", "MS",
                "Missouri", "MO", "Montana", "MT", "Nebraska", "NE", "Nevada", "NV",
                "New Hampshire", "NH", "New Jersey", "NJ", "New Mexico", "NM", "New York", "NY",
                "North Carolina", "NC", "North Dakota", "ND", "Ohio", "OH", "Oklahoma", "OK",
                "Oregon", "OR", "Pennsylvania", "PA", "Rhode Island", "RI",
                "South Carolina", "SC", "South Dakota", "SD", "Tennessee", "TN", "Texas", "TX",
                "Utah", "UT", "Vermont", "VT", "Virginia", "VA", "Washington", "WA",
                "West Virginia", "WV", "Wisconsin", "WI", "Wyoming", "WY"};
        for (int i = 0; i < states.length; i += 2) {
            mstates.put(states[i], states[i + 1]);
        }
    }

    private static SharedPreferences sp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences sp() {
        return sp(NorvonorApp.getContext());
    }

    public static void putSP(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    /**
     * Null when unset.
     */
    public static String getSP(String key) {
        return sp().getString(key, null);
    }

    public static String getSP(String key, String def) {
        return sp().getString(key, def);
    }

    public static void rmSP(String key) {
        sp().edit().remove(key).apply();
    }

    public static void putB(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    /**
     * False when unset.
     */
    public static boolean getB(String key) {
        return sp().getBoolean(key, false);
    }

    public static void putI(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    /**
     * -1 when unset.
     */
    public static int getI(String key) {
        return sp().getInt(key, -1);
    }

    public static void putL(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }

    /**
     * Stored as a JSON array string, so the same key may also hold a plain string (putSP).
     */
    public static void putSPA(String key, String[] values) {
        putSP(key, new Gson().toJson(values));
    }

    /**
     * Null when unset; throws when the stored value is not an array.
     */
    public static String[] getSPA(String key) {
        return new Gson().fromJson(getSP(key), String[].class);
    }

    /**
     * The auth_token that saveJt stores.
     */
    public static String getAuthToken() {
        return getSP("auth_token");
    }

    /**
     * Removes the tokens that NorvonorActivity.saveJt stores.
     */
    public static void clearJt() {
        rmSP("access_token");
        rmSP("auth_token");
        rmSP("expires");
    }

    /**
     * Removes the session flags, so that the next start registers again, runs jinit, sends the
     * push token again and acts on no stale settings change.
     */
    public static void clearAllFlags() {
        rmSP("loginOrRegister");
        rmSP("norvonorReady");
        rmSP("sentTokenToServer");
        rmSP(rGet(R.string.sradiusPrefUpdate));
        rmSP(rGet(R.string.jobcatPrefUpdate));
        rmSP(rGet(R.string.archivedChatsPrefUpdate));
    }

    /**
     * The jobs paging marker; 0 when unset.
     */
    public static long getNext(Context context) {
        return sp(context).getLong(NEXT, 0);
    }

    public static void saveNext(Context context, long next) {
        sp(context).edit().putLong(NEXT, next).apply();
    }

    public static void clearNext(Context context) {
        sp(context).edit().remove(NEXT).apply();
    }

    /**
     * The short job reference kept in DbChatHistory.jobref: the juuid without its dashes.
     */
    public static String shortly(String juuid) {
        return juuid.replace("-", "");
    }

    /**
     * A new unique message id.
     */
    public static String muuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * A random alphanumeric code of length n.
     */
    public static String randomString(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        }
        return sb.toString();
    }

    /**
     * A server path under BASE_URL; an absolute URL and null are returned as they are.
     */
    public static String makeUrl(String path) {
        if (path == null || path.contains("://")) {
            return path;
        }
        return rGet(R.string.BASE_URL) + (path.startsWith("/") ? path.substring(1) : path);
    }

    public static void setupPicasso(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
    }

    /**
     * The app's Picasso instance.
     */
    public static Picasso picasso(Context context) {
        setupPicasso(context);
        return picasso;
    }

    public static String rGet(int resId) {
        return NorvonorApp.getContext().getString(resId);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * NorvonorApp.getContext().getResources().getDisplayMetrics().density);
    }

    public static Point getDisplaySize(WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }
}
