// Stand-in for the Facebook SDK, whose servers cannot be reached here: the signed-in person's
// profile, kept in the SharedPreferences "facebook-stub" across starts.
package com.facebook;

import android.content.SharedPreferences;

public class Profile {
    private final String id;
    private final String firstName;
    private final String name;

    /**
     * Takes only the id, first name and name, unlike the Facebook SDK's Profile, whose constructor
     * also takes a middle name, last name and link.
     */
    public Profile(String id, String firstName, String name) {
        this.id = id;
        this.firstName = firstName;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getName() {
        return name;
    }

    public static Profile getCurrentProfile() {
        SharedPreferences prefs = FacebookSdk.prefs();
        if (!prefs.contains("profile_id")) {
            return null;
        }
        return new Profile(prefs.getString("profile_id", null),
                prefs.getString("profile_first_name", null), prefs.getString("profile_name", null));
    }

    public static void setCurrentProfile(Profile profile) {
        SharedPreferences.Editor editor = FacebookSdk.prefs().edit();
        if (profile == null) {
            editor.remove("profile_id").remove("profile_first_name").remove("profile_name");
        } else {
            editor.putString("profile_id", profile.id).putString("profile_first_name", profile.firstName)
                    .putString("profile_name", profile.name);
        }
        editor.commit();
    }
}
