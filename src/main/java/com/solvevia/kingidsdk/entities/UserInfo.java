/*
 * Copies five profile fields out of a JSON object into final fields when constructed. The getters
 * return them unchanged.
 */
package com.solvevia.kingidsdk.entities;

import org.json.JSONObject;

/** The signed-in user's profile, as the KingId service answers it. */
public class UserInfo {
    public final String userId;
    public final String userName;
    public final String fullName;
    public final String phoneNumber;
    public final String avatar;

    public UserInfo(JSONObject json) {
        // optString returns an empty string for a missing key, so no field ends up null.
        this.userId = json.optString("user_id");
        this.userName = json.optString("username");
        this.fullName = json.optString("fullname");
        this.phoneNumber = json.optString("phone");
        this.avatar = json.optString("avatar");
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getAvatar() {
        return avatar;
    }
}
