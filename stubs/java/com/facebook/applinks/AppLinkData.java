// Stand-in for the Facebook SDK, whose servers cannot be reached here: the deferred app link of
// /facebook-stub.json ("applink"), given once per app install (the flag "applink_fetched" in the
// SharedPreferences "facebook-stub"), else null.
package com.facebook.applinks;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.FacebookStubData;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkData {
    private final String promotionCode;

    private AppLinkData(String promotionCode) {
        this.promotionCode = promotionCode;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    public String getPromotionCode() {
        return promotionCode;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        SharedPreferences prefs = context.getSharedPreferences("facebook-stub", Context.MODE_PRIVATE);
        AppLinkData appLinkData = null;
        try {
            JSONObject applink = FacebookStubData.read().optJSONObject("applink");
            if (applink != null && !prefs.getBoolean("applink_fetched", false)) {
                appLinkData = new AppLinkData(applink.optString("promotion_code", null));
                prefs.edit().putBoolean("applink_fetched", true).commit();
            }
        } catch (JSONException e) {
            // no readable data file: no deferred link
        }
        handler.onDeferredAppLinkDataFetched(appLinkData);
    }
}
