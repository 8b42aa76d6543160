// Stand-in for the Facebook SDK, whose servers cannot be reached here: signs in through the
// stand-in's FacebookActivity, started for a result with LOGIN_REQUEST_CODE; the result, handed
// to a CallbackManager, becomes the current AccessToken and Profile.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, callback,
                new CallbackManagerImpl.ResultReader<LoginResult>() {
                    @Override
                    public LoginResult read(Intent data) {
                        AccessToken token = new AccessToken(
                                data.getStringExtra(FacebookActivity.EXTRA_TOKEN),
                                data.getStringExtra(FacebookActivity.EXTRA_USER_ID),
                                data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS),
                                data.getStringArrayListExtra(FacebookActivity.EXTRA_DECLINED_PERMISSIONS));
                        AccessToken.setCurrentAccessToken(token);
                        // Unlike the SDK, which fills the current Profile through a separate fetch
                        // that can finish after onSuccess, this sets it before the callback runs.
                        Profile.setCurrentProfile(new Profile(token.getUserId(),
                                data.getStringExtra(FacebookActivity.EXTRA_FIRST_NAME),
                                data.getStringExtra(FacebookActivity.EXTRA_NAME)));
                        return new LoginResult(token);
                    }
                });
    }
}
