package com.solvevia.kingidsdk.entities;

import org.json.JSONObject;

/**
 * The service's answer to a profile request: {@code signal} 1 with the user in {@code data}, or
 * another signal with {@code error_code} and {@code message}.
 */
public class ResponseUserInfo {
    public int signal;
    public int errorCode;
    public String message;
    public UserInfo userInfo;

    /** The answer in the text, or null when the text is no answer. */
    public static ResponseUserInfo convertToObj(String json) {
        try {
            JSONObject object = new JSONObject(json);
            if (!object.has("signal")) {
                return null;
            }
            ResponseUserInfo response = new ResponseUserInfo();
            response.signal = object.getInt("signal");
            response.errorCode = object.optInt("error_code");
            response.message = object.optString("message");
            JSONObject data = object.optJSONObject("data");
            response.userInfo = data == null ? null : new UserInfo(data);
            return response;
        } catch (Exception ex) {
            return null;
        }
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
