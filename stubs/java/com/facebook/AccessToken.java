// Stand-in for the Facebook SDK, whose servers cannot be reached here: the current token is kept
// in the SharedPreferences "facebook-stub" across starts; a revoked grant no longer refreshes.
package com.facebook;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    /**
     * Takes only the token, user id and permission sets, while the SDK's constructor also needs
     * the app id, token source and expiry dates.
     */
    public AccessToken(String token, String userId, Collection<String> permissions,
            Collection<String> declinedPermissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
        this.declinedPermissions = new HashSet<>(declinedPermissions);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public static AccessToken getCurrentAccessToken() {
        SharedPreferences prefs = FacebookSdk.prefs();
        if (!prefs.contains("token")) {
            return null;
        }
        return new AccessToken(prefs.getString("token", null), prefs.getString("user_id", null),
                prefs.getStringSet("permissions", new HashSet<String>()),
                prefs.getStringSet("declined_permissions", new HashSet<String>()));
    }

    /** A new token is a new grant; null forgets the current one. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        SharedPreferences.Editor editor = FacebookSdk.prefs().edit().remove("revoked");
        if (accessToken == null) {
            editor.remove("token").remove("user_id").remove("permissions")
                    .remove("declined_permissions");
        } else {
            editor.putString("token", accessToken.token).putString("user_id", accessToken.userId)
                    .putStringSet("permissions", accessToken.permissions)
                    .putStringSet("declined_permissions", accessToken.declinedPermissions);
        }
        editor.commit();
    }

    /** True when the token is the current one and its grant was not revoked. */
    static boolean isGranted(AccessToken accessToken) {
        AccessToken current = getCurrentAccessToken();
        return accessToken != null && current != null && current.token.equals(accessToken.token)
                && !FacebookSdk.prefs().getBoolean("revoked", false);
    }

    static void revokeCurrent() {
        FacebookSdk.prefs().edit().putBoolean("revoked", true).commit();
    }

    /**
     * Makes no request in this stub: it posts to the main looper and hands back the stored token
     * unless revoked, whereas the SDK asks Facebook's servers for a new one.
     */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken current = getCurrentAccessToken();
                if (isGranted(current)) {
                    callback.OnTokenRefreshed(current);
                } else {
                    callback.OnTokenRefreshFailed(
                            new FacebookException("The access token was revoked"));
                }
            }
        });
    }
}
