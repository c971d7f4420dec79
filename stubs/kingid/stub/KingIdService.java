package kingid.stub;

import android.net.Uri;
import android.webkit.CookieManager;

import com.solvevia.kingidsdk.KingIdAuthentication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN, for tests and the example only. The native library libkingid_authen behind
 * KingIdAuthentication and the KingId sign-in service behind it can't be had here: this Robolectric
 * shadow implements the native methods that the SDK calls (set in robolectric.properties) over a small
 * in-memory service, with the steps that the service's web pages take in a WebView ({@link #signIn},
 * {@link #quickSignIn}). Apps and users are registered by the caller; codes, tokens, sessions and
 * device accounts are issued from the calls. It is not the real service.
 */
@Implements(KingIdAuthentication.class)
public class KingIdService {
    /** Where the service lives: its pages, the redirect it sends apps to, and its cookie domains. */
    static final class Host {
        final String page, redirect, ssoDomain, accountsDomain;

        Host(String page, String redirect, String ssoDomain, String accountsDomain) {
            this.page = page;
            this.redirect = redirect;
            this.ssoDomain = ssoDomain;
            this.accountsDomain = accountsDomain;
        }

        static Host of(boolean debug) {
            return debug ? DEV : PROD;
        }
    }

    static final Host PROD = new Host("oauth.sso-service.example", "https://auth.accounts-portal.example",
            ".sso-service.example", ".accounts-portal.example");
    static final Host DEV = new Host("router.sso-dev.example", "https://auth.staging-accounts.example",
            ".sso-dev.example", ".staging-accounts.example");

    static final class User {
        final String id, name, password, fullName, phone;

        User(String id, String name, String password, String fullName, String phone) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.fullName = fullName;
            this.phone = phone;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("user_id", id).put("username", name).put("fullname", fullName)
                    .put("phone", phone).put("avatar", "https://" + PROD.page + "/avatar/" + id);
        }
    }

    private static final Map<String, String> apps = new HashMap<>();
    private static final Map<String, User> users = new HashMap<>();
    /** Sign-in code: user and client it was issued to. */
    private static final Map<String, String[]> codes = new HashMap<>();
    private static final Map<String, User> tokens = new HashMap<>();
    private static final Map<String, Set<User>> deviceAccounts = new HashMap<>();
    /** Quick sign-in code: device and client it was issued to. */
    private static final Map<String, String[]> quickCodes = new HashMap<>();
    /** The token of the session this device holds with the service. */
    private static String session;

    public static void reset() {
        apps.clear();
        users.clear();
        codes.clear();
        tokens.clear();
        deviceAccounts.clear();
        quickCodes.clear();
        session = null;
    }

    public static void registerApp(String clientId, String clientSecret) {
        apps.put(clientId, clientSecret);
    }

    public static void registerUser(String userId, String userName, String password, String fullName, String phone) {
        users.put(userName, new User(userId, userName, password, fullName, phone));
    }

    // ---- the native methods ----

    @Implementation
    protected static String login(String clientId, boolean disableAuthViaPhone, String deviceId, boolean debug,
                                  String language, String deviceInfo, String sdkVersion, String time,
                                  String clientSecret, String packageName, String hmac) {
        return "https://" + Host.of(debug).page + "/sdk/login?client_id=" + enc(clientId)
                + "&device_id=" + enc(deviceId) + "&disable_phone=" + (disableAuthViaPhone ? 1 : 0)
                + (language == null ? "" : "&lang=" + enc(language)) + "&device_info=" + deviceInfo
                + "&sdk_version=" + enc(sdkVersion) + "&time=" + enc(time) + "&package=" + enc(packageName)
                + "&hmac=" + enc(hmac);
    }

    @Implementation
    protected static String getToken(String clientId, String clientSecret, String code, String redirectUri, boolean debug) {
        String[] grant = codes.remove(code);
        if (grant == null || !grant[1].equals(clientId) || !clientSecret.equals(apps.get(clientId))
                || !Host.of(debug).redirect.equals(redirectUri)) {
            return "{\"error\":\"invalid_grant\",\"error_description\":\"The code is invalid or used.\"}";
        }
        return issueToken(users.get(grant[0]));
    }

    @Implementation
    protected static String getUserInfo(String accessToken, boolean debug) {
        User user = tokens.get(accessToken);
        try {
            if (user == null) {
                return new JSONObject().put("signal", 0).put("error_code", 401)
                        .put("message", "The access token is invalid or expired.").toString();
            }
            return new JSONObject().put("signal", 1).put("message", "OK").put("data", user.toJson()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static String logout(boolean debug) {
        if (session == null) {
            return "";
        }
        tokens.remove(session);
        session = null;
        return "{\"signal\":1,\"message\":\"The session has ended.\"}";
    }

    @Implementation
    protected static String saveDeviceLogin(String deviceId, String accessToken, String clientId, String source,
                                            String time, String sdkVersion, String appVersion, String checksum) {
        User user = tokens.get(accessToken);
        String expected = digest("SHA-256", "CheckSession" + deviceId + accessToken + clientId + source + time
                + sdkVersion + appVersion + "EndCheckToken");
        if (user == null || !apps.containsKey(clientId) || !expected.equals(checksum)) {
            return "{\"signal\":0,\"message\":\"The device session was refused.\"}";
        }
        deviceAccounts.computeIfAbsent(deviceId, k -> new LinkedHashSet<>()).add(user);
        return "{\"signal\":1,\"message\":\"OK\"}";
    }

    @Implementation
    protected static String getDeviceLogin(String deviceId, String clientId, String hash) {
        if (!apps.containsKey(clientId) || !digest("MD5", deviceId + clientId + "YOUR_HASH_SALT").equals(hash)) {
            return "{\"signal\":0,\"message\":\"The request was refused.\"}";
        }
        try {
            JSONArray accounts = new JSONArray();
            for (User user : deviceAccounts.getOrDefault(deviceId, new LinkedHashSet<>())) {
                accounts.put(new JSONObject().put("user_id", user.id).put("username", user.name)
                        .put("fullname", user.fullName).put("phone", user.phone));
            }
            String code = UUID.randomUUID().toString();
            quickCodes.put(code, new String[]{deviceId, clientId});
            return new JSONObject().put("code", code).put("data", accounts).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static String quickLogin(String deviceId, String clientId, String username, String code, String time, boolean debug) {
        return "https://" + Host.of(debug).page + "/sdk/quick-login?device_id=" + enc(deviceId)
                + "&client_id=" + enc(clientId) + "&username=" + enc(username) + "&code=" + enc(code)
                + "&time=" + enc(time);
    }

    // ---- the pages ----

    /**
     * The user signs in with name and password on the page that {@code login} named: the URL the page
     * redirects to, with a fresh code; the invalid-app notice for an unknown client or a wrong hmac; or
     * null when the name or password is wrong and the page stays.
     */
    public static String signIn(String pageUrl, String userName, String password) {
        Uri page = Uri.parse(pageUrl);
        Host host = PROD.page.equals(page.getHost()) ? PROD : DEV;
        String clientId = page.getQueryParameter("client_id");
        String secret = apps.get(clientId);
        if (secret == null || !digest("MD5", page.getQueryParameter("package") + "_" + page.getQueryParameter("time")
                + "_" + page.getQueryParameter("sdk_version") + "_" + secret).equals(page.getQueryParameter("hmac"))) {
            return "https://" + host.page + "/sdk/notice/invalidApp";
        }
        User user = users.get(userName);
        if (user == null || !user.password.equals(password)) {
            return null;
        }
        String deviceId;
        try {
            deviceId = new JSONObject(page.getQueryParameter("device_info")).getString("device_id");
        } catch (JSONException e) {
            deviceId = page.getQueryParameter("device_id");
        }
        String sessionId = UUID.randomUUID().toString();
        for (String domain : new String[]{host.ssoDomain, host.accountsDomain}) {
            CookieManager.getInstance().setCookie(domain, "sessionId=" + sessionId);
            CookieManager.getInstance().setCookie(domain, "DI=" + deviceId);
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[]{user.name, clientId});
        return host.redirect + "/?code=" + code;
    }

    /**
     * The quick sign-in page that {@code quickLogin} named: the URL it redirects to, with the token
     * answer in {@code access_token} when its code was issued for that device and client and the user
     * was saved on that device; without it otherwise.
     */
    public static String quickSignIn(String pageUrl) {
        Uri page = Uri.parse(pageUrl);
        Host host = PROD.page.equals(page.getHost()) ? PROD : DEV;
        String deviceId = page.getQueryParameter("device_id");
        String username = page.getQueryParameter("username");
        String[] issued = quickCodes.remove(page.getQueryParameter("code"));
        if (issued != null && issued[0].equals(deviceId) && issued[1].equals(page.getQueryParameter("client_id"))) {
            for (User user : deviceAccounts.getOrDefault(deviceId, new LinkedHashSet<>())) {
                if (user.id.equals(username) || user.phone.equals(username)) {
                    return host.redirect + "/?access_token=" + enc(issueToken(user));
                }
            }
        }
        return host.redirect + "/?error=access_denied";
    }

    private static String issueToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        session = token;
        try {
            return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    private static String digest(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
