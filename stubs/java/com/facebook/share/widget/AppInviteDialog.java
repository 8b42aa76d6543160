// Stand-in for the Facebook SDK, whose servers cannot be reached here: sends the invite through
// the stand-in's FacebookActivity, started for a result with INVITE_REQUEST_CODE; the result,
// handed to a CallbackManager, reaches the registered callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static final int INVITE_REQUEST_CODE = 0xFB02;
    private final Activity activity;

    public static class Result {
        private final Bundle data;

        public Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }
    }

    public AppInviteDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(INVITE_REQUEST_CODE, callback,
                new CallbackManagerImpl.ResultReader<Result>() {
                    @Override
                    public Result read(Intent data) {
                        return new Result(data.getBundleExtra(FacebookActivity.EXTRA_INVITE_RESULT));
                    }
                });
    }

    public void show(AppInviteContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_INVITE, content.getParameters());
        activity.startActivityForResult(intent, INVITE_REQUEST_CODE);
    }
}
