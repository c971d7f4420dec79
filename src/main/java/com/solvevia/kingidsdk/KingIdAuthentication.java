package com.solvevia.kingidsdk;

public class KingIdAuthentication {
    public static native String login(String clientId, boolean debug, String username, boolean remember, String password, String clientSecret, String deviceId, String deviceName, String osName, String osVersion, String appVersion);

    public static native String getUserInfo(String accessToken, boolean debug);

    public static native String logout(boolean debug);

    public static native String getToken(String clientId, String clientSecret, String code, String redirectUri, boolean debug);

    public static native String saveDeviceLogin(String deviceId, String deviceName, String userName, String fullName, String avatar, String loginToken, String clientId, String clientSecret);

    public static native String getDeviceLogin(String duration, String hardwareID, String androidID);

    public static native String quickLogin(String username, String clientId, String clientSecret, String deviceID, String deviceName, boolean result);

    public static native byte[] encryptDeviceID(String deviceID);

    public static native byte[] exportCookie(String data, byte[] bytes);

    public static native byte[] importCookie(String data, byte[] bytes);
}
