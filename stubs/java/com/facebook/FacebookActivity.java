// Stand-in for the Facebook SDK, whose servers cannot be reached here: the sign-in and invite
// screen. Started for a result with EXTRA_PERMISSIONS it signs in the person of
// /facebook-stub.json, granting every permission asked for (none declined); with EXTRA_INVITE it
// answers the invite with a success bundle (EXTRA_INVITE_RESULT). Back cancels.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

public class FacebookActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_DECLINED_PERMISSIONS = "declined_permissions";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_FIRST_NAME = "first_name";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_INVITE = "invite";
    public static final String EXTRA_INVITE_RESULT = "invite_result";
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        Bundle invite = getIntent().getBundleExtra(EXTRA_INVITE);
        if (invite != null) {
            Bundle answer = new Bundle(invite);
            answer.putBoolean("didComplete", true);
            result.putExtra(EXTRA_INVITE_RESULT, answer);
        } else {
            try {
                JSONObject person = FacebookStubData.read().getJSONObject("person");
                ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
                result.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString())
                        .putExtra(EXTRA_USER_ID, person.getString("id"))
                        .putExtra(EXTRA_FIRST_NAME, person.getString("first_name"))
                        .putExtra(EXTRA_NAME, person.getString("name"))
                        .putStringArrayListExtra(EXTRA_PERMISSIONS,
                                permissions == null ? new ArrayList<String>() : permissions)
                        .putStringArrayListExtra(EXTRA_DECLINED_PERMISSIONS, new ArrayList<String>());
            } catch (JSONException e) {
                result.putExtra(EXTRA_ERROR, e.getMessage());
            }
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
