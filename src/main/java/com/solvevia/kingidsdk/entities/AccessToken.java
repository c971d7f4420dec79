package com.solvevia.kingidsdk.entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

import sdk.core.util.AppUtils;

/** The token answer of the KingId service, kept in the SDK's SharedPreferences. */
public class AccessToken {
    public static final String PREF_KEY = "access_token";
    public final String json;
    public final String accessToken;

    public AccessToken(String json, String accessToken) {
        this.json = json;
        this.accessToken = accessToken;
    }

    /** The token in the service's JSON answer, or null when the answer holds none. */
    public static AccessToken convertToObj(String json) {
        try {
            String token = new JSONObject(json).optString("access_token");
            return TextUtils.isEmpty(token) ? null : new AccessToken(json, token);
        } catch (Exception ex) {
            return null;
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public static AccessToken getCurrentAccessToken(Context context) {
        return convertToObj(prefs(context).getString(PREF_KEY, null));
    }

    /** Stores the token; null clears it. */
    public static void setAccessToken(Context context, AccessToken accessToken) {
        if (accessToken == null) {
            prefs(context).edit().remove(PREF_KEY).apply();
        } else {
            prefs(context).edit().putString(PREF_KEY, accessToken.json).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
