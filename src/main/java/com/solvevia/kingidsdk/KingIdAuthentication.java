/*
 * Static entry points into the KingID native library: login, quick login, logout, user info, token
 * exchange, device-login records, device-ID encryption and cookie export and import. None of them
 * has a Java body, because JNI binds each one at run time. A call made before the backing library
 * is loaded throws UnsatisfiedLinkError. Most return the native reply as a String.
 */
package com.solvevia.kingidsdk;

public class KingIdAuthentication {
    public static native String login(String clientId, boolean disableAuthViaPhone, String deviceId, boolean debug, String language, String deviceInfo, String sdkVersion, String time, String clientSecret, String packageName, String hmac);

    public static native String getUserInfo(String accessToken, boolean debug);

    public static native String logout(boolean debug);

    /**
     * TokenExchangeTask calls this with the config's client credentials, and
     * AccessToken.convertToObj parses the reply.
     */
    public static native String getToken(String clientId, String clientSecret, String code, String redirectUri, boolean debug);

    public static native String saveDeviceLogin(String deviceId, String accessToken, String clientId, String source, String time, String sdkVersion, String appVersion, String checksum);

    public static native String getDeviceLogin(String deviceId, String clientId, String hash);

    public static native String quickLogin(String deviceId, String clientId, String username, String code, String time, boolean debug);

    public static native byte[] encryptDeviceID(String deviceID);

    public static native byte[] exportCookie(String data, byte[] bytes);

    public static native byte[] importCookie(String data, byte[] bytes);
}
