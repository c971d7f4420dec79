/*
 * Coordinates sign-in for the host app. A process-wide singleton holds a Config: the context,
 * client credentials, callbacks and flags that every operation reads. Login and password change
 * build a signed URI and launch an authentication activity, while user-info and logout requests go
 * through KingIdAuthentication, some on worker threads that answer through callbacks. The cookie
 * methods move encrypted session cookies between the WebView CookieManager, this app's own
 * cookie_sync content provider and those of listed partner packages, choosing the newest by
 * create_at. initialized must run first, because it loads the native library and creates the
 * instance that shared() and login() depend on.
 */
package com.solvevia.kingidsdk;

import sdk.core.util.AppUtils;
import sdk.core.util.CookieCrypto;
import sdk.core.util.Logger;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.CookieSync;
import com.solvevia.kingidsdk.entities.ResponseUserInfo;
import com.solvevia.kingidsdk.entities.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for the SDK: a singleton whose fluent setters fill its Config before login,
 * user-info or cookie calls are made.
 */
public class KingIdController {
    public static final String LOG_TAG = KingIdController.class.getName();
    /**
     * Null until initialized runs; shared() returns this, and login and changePassword read their
     * configuration through it.
     */
    public static KingIdController instance;
    public static final String EN = "en";
    public static final String VI = "vi";
    /**
     * Shared state for every method. getContext, isDebug, isDisableExitLogin and orientation
     * tolerate a null config; the other methods dereference it directly.
     */
    public Config config = new Config();

    /**
     * Static, so it is shared by all instances. getArrayAccount fills it from the response's
     * "code" field and quickLogin reads it; until that has succeeded once, quickLogin reports
     * error 300.
     */
    public static String authCode;
    /**
     * Debug starts false; callbacks, language and the package list stay null until the fluent
     * setters supply them.
     */
    public KingIdController(Context context,String clientId, String clientSecret){
        this.config.setContext(context);
        this.config.setClientId(clientId);
        this.config.setClientSecret(clientSecret);
        this.config.setDebug(false);
    }
    /**
     * Throws NullPointerException with a localized message when either credential is null or
     * empty. It loads the native library on every call but builds the instance only once, so a
     * later call with other credentials returns the existing instance unchanged. The config
     * rebuild below runs only if setConfig(null) has cleared it.
     */
    public static KingIdController initialized(@NonNull Context context, @NonNull String clientId, @NonNull String clientSecret){
        if(TextUtils.isEmpty(clientId)) throw  new NullPointerException(context.getString(R.string.str_error_clientid_empty));
        if(TextUtils.isEmpty(clientSecret)) throw  new NullPointerException(context.getString(R.string.str_error_clientsecret_empty));
        System.loadLibrary("kingid_authen");
        if(instance == null) instance = new KingIdController(context,clientId,clientSecret);
        if(instance.config == null) {
            instance.config = new Config();
            instance.config.setContext(context);
            instance.config.setClientId(clientId);
            instance.config.setClientSecret(clientSecret);
            instance.config.setDebug(false);
        }

        return instance;
    }

    public static KingIdController shared(){
        return instance;
    }

    /**
     * Returns the Bluetooth adapter's name, or "" when the permission is not granted or the lookup
     * throws, for example when no adapter exists. buildDeviceInfo treats "" as a signal to use
     * Build.MODEL instead.
     */
    public static String getDeviceName(Context context) {
        if(!hasBluetoothPermission(context)){
            return "";
        }
        try {
            return BluetoothAdapter.getDefaultAdapter().getName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Checks only Manifest.permission.BLUETOOTH.
     */
    public static boolean hasBluetoothPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Static accessor used by the anonymous Runnables to reach the controller's config.
     */
    public static KingIdController.Config getConfigOf(KingIdController kingIdController) {
        return kingIdController.config;
    }

    /**
     * Local check only, with no network call: true when a stored token exists and its string is
     * non-empty.
     */
    public boolean checkTokenOnLocal() {
        boolean isLogged = false;
        AccessToken accessToken = AccessToken.getCurrentAccessToken(config.getContext());
        if(accessToken != null){
            isLogged = !TextUtils.isEmpty(accessToken.getAccessToken());
        }
        return isLogged;
    }

    /**
     * With a token, this defers to getUserInfo(callback), so the result arrives on a worker
     * thread. Without one, it fails at once on the caller's thread with 404.
     */
    public void checkTokenOnServer(final OnKingIdResponse<UserInfo> callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken(config.getContext());
        if(accessToken != null && !TextUtils.isEmpty(accessToken.getAccessToken())){
            getUserInfo(callback);
        }else{
            if(callback != null){
                callback.onFailed(new KingIdException(404, getContext().getString(R.string.str_user_not_logged_in)));
            }
        }
    }

    /**
     * Reads the config through shared() rather than this.config, so it uses the singleton's
     * settings even when called on another instance. When offline it reports 503 to the login
     * callback and starts nothing. Any exception while building the URI or starting the activity
     * becomes error 400.
     */
    public void login() {
        KingIdController.Config config = null;
        if(KingIdController.shared() != null){
            config = KingIdController.shared().getConfig();
        }
        if(config == null) {
            Log.d(LOG_TAG, "Instance of kingidcontroller is null.");
            return;
        }
        if(!AppUtils.isNetworkAvailable(getContext())){
            if(KingIdController.Config.getLoginCallbackOf(config) != null){
                KingIdException kingIdException = new KingIdException(503,getContext().getString(R.string.str_network_unavaiable));
                KingIdController.Config.getLoginCallbackOf(config).onFailed(kingIdException);
            }
            return;
        }
        try {
            Intent intent = new Intent(config.getContext(), KingIdAuthenActivity.class);
            //Login Type
            intent.putExtra("ACTION_TYPE", 1);
            //Build Url
            String deviceInfo = buildDeviceInfo();
            // The client secret is passed both inside the hmac input and as its own argument to
            // KingIdAuthentication.login.
            String clientSecretKey = KingIdController.Config.getClientSecretOf(config);
            String packageName = getContext().getPackageName();
            // This version string appears in both the hmac input and the URI; changePassword
            // repeats the same literal, so the two must change together.
            String sdk_version = "1.1.4.8";
            String startTime = String.valueOf(System.currentTimeMillis());
            String hmac = md5(packageName + "_" + startTime + "_" + sdk_version + "_" + clientSecretKey);

            // The device-info JSON is URL-encoded before it is passed. An
            // UnsupportedEncodingException from this step falls into the catch below and is
            // reported as 400.
            intent.putExtra("URI", KingIdAuthentication.login(KingIdController.Config.getClientIdOf(config),
                    config.isDisableAuthViaPhone(), AppUtils.getDeviceId(getContext()),
                    config.isDebug(), config.getLanguage(),
                    URLEncoder.encode(deviceInfo, "UTF-8"), sdk_version, startTime, clientSecretKey, packageName, hmac));
            // Only login passes the partner package list to the activity; changePassword does not.
            intent.putExtra("PACKAGES",config.getPackageProviders());
            config.getContext().startActivity(intent);
        }catch (Exception e){
            if(KingIdController.Config.getLoginCallbackOf(config) != null){
                KingIdException kingIdException = new KingIdException(400,getContext().getString(R.string.str_network_err));
                KingIdController.Config.getLoginCallbackOf(config).onFailed(kingIdException);
            }
        }
    }
    /**
     * Same flow as login, but it sends ACTION_TYPE 2 and no PACKAGES extra. It still builds the
     * URI with KingIdAuthentication.login and reports failures to the login callback.
     */
    public void changePassword() {
        KingIdController.Config config = null;
        if(KingIdController.shared() != null){
            config = KingIdController.shared().getConfig();
        }
        if(config == null) {
            Log.d(LOG_TAG, "Instance of kingidcontroller is null.");
            return;
        }
        if(!AppUtils.isNetworkAvailable(getContext())){
            if(KingIdController.Config.getLoginCallbackOf(config) != null){
                KingIdException kingIdException = new KingIdException(503,getContext().getString(R.string.str_network_unavaiable));
                KingIdController.Config.getLoginCallbackOf(config).onFailed(kingIdException);
            }
            return;
        }
        try {
            Intent intent = new Intent(config.getContext(), KingIdAuthenActivity.class);
            //Login Type
            intent.putExtra("ACTION_TYPE", 2);
            //Build Url
            String deviceInfo = buildDeviceInfo();
            String clientSecretKey = KingIdController.Config.getClientSecretOf(config);
            String packageName = getContext().getPackageName();
            String sdk_version = "1.1.4.8";
            String startTime = String.valueOf(System.currentTimeMillis());
            String hmac = md5(packageName + "_" + startTime + "_" + sdk_version + "_" + clientSecretKey);

            intent.putExtra("URI", KingIdAuthentication.login(KingIdController.Config.getClientIdOf(config),
                    config.isDisableAuthViaPhone(), AppUtils.getDeviceId(getContext()),
                    config.isDebug(), config.getLanguage(),
                    URLEncoder.encode(deviceInfo, "UTF-8"), sdk_version, startTime, clientSecretKey, packageName, hmac));

            config.getContext().startActivity(intent);
        }catch (Exception e){
            if(KingIdController.Config.getLoginCallbackOf(config) != null){
                KingIdException kingIdException = new KingIdException(400,getContext().getString(R.string.str_network_err));
                KingIdController.Config.getLoginCallbackOf(config).onFailed(kingIdException);
            }
        }
    }

    /**
     * Runs on the caller's thread. It returns an empty array when offline (after also reporting
     * 503 to the login callback), when the response is empty, or when the JSON is malformed or
     * lacks "code" or "data".
     */
    public JSONArray getArrayAccount() {
        if (!AppUtils.isNetworkAvailable(getContext())) {
            if (KingIdController.Config.getLoginCallbackOf(config) != null) {
                KingIdException kingIdException = new KingIdException(503, getContext().getString(R.string.str_network_unavaiable));
                KingIdController.Config.getLoginCallbackOf(config).onFailed(kingIdException);
            }
            return new JSONArray();
        }
        // The device id is derived with the package list, as in the cookie methods.
        String uuid = AppUtils.getDeviceId(config.getPackageProviders(),config.getContext());
        String clientId = KingIdController.Config.getClientIdOf(config);
        // Concatenates uuid, clientId and the fixed suffix with no separators before hashing.
        String hash = md5(uuid + clientId + "YOUR_HASH_SALT");

        String response = KingIdAuthentication.getDeviceLogin(uuid, clientId, hash);

        if (TextUtils.isEmpty(response)) {
            return new JSONArray();
        }
        JSONObject jsonObject = null;

        Logger.log(LOG_TAG, "response: " + response);

        JSONArray jsonArray = new JSONArray();
        try {
            jsonObject = new JSONObject(response);
            // authCode is stored before "data" is read, so a response that has a code but no data
            // array still enables quickLogin while returning an empty array.
            authCode = jsonObject.getString("code");
            jsonArray = jsonObject.getJSONArray("data");
            return jsonArray;
        } catch (JSONException e) {
        }
        return jsonArray;
    }

    /**
     * Returns the host app's versionName, or "" if its own package lookup fails; buildDeviceInfo
     * sends this as version_app.
     */
    public String getVersionApp() {
        String version = "";
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return version;
    }

    /**
     * Returns 32 lowercase hex characters, or "" if MD5 is unavailable. The input text is turned
     * into bytes with the platform default charset.
     */
    public String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());
            byte[] array = md.digest();
            StringBuffer sb = new StringBuffer();
            for (byte b : array) {
                // OR-ing 0x100 forces three hex digits so substring(1,3) keeps a leading zero. For
                // example, byte 0x0A becomes 0x10A, then "10a", then "0a".
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }

    /**
     * Makes the server logout call on the calling thread first and ignores its result, then clears
     * cookies, the stored token and the session.
     */
    public void logout() {
        KingIdAuthentication.logout(config.isDebug());
        clearCookies(getContext());
        AccessToken.setAccessToken(config.getContext(), null);
        AppUtils.clearSession(getContext());
    }

    /**
     * Clears local state synchronously before the request, so the user is signed out locally even
     * if the server call fails. The callback runs on the worker thread: success when the logout
     * response is non-empty, otherwise 404.
     */
    public void logoutAsync(final OnKingIdResponse<String> callback) {
        clearCookies(getContext());
        AccessToken.setAccessToken(config.getContext(), null);
        AppUtils.clearSession(getContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                    String logoutData = KingIdAuthentication.logout(getConfigOf(KingIdController.this).isDebug());
                    if (!TextUtils.isEmpty(logoutData)) {
                        if(callback != null)
                        callback.onSuccess("Logout successfully.");
                    }else{
                        if(callback != null){
                            KingIdException kingIdException = new KingIdException(404, getContext().getString(R.string.str_userlogout_failed));
                            callback.onFailed(kingIdException);
                        }
                    }
                }
        }).start();
    }

    /**
     * Reads the cookies of the debug or release auth domain, encrypts them keyed by the device id
     * and hands them over as a CookieSync. An empty cookie string and any exception both report
     * 104. The export callback is called without a null check, so it must be set first.
     */
    public void exportCookie() {
        try {
            String url = "";
            if (config.isDebug()) {
                url = ".staging-accounts.example";
            } else {
                url = ".accounts-portal.example";
            }
            CookieManager cm = android.webkit.CookieManager.getInstance();
            String cookies = cm.getCookie(url);
            if (TextUtils.isEmpty(cookies)) {
                KingIdController.Config.getExportCookieCallbackOf(config).onFailed(
                        new KingIdException(104, config.getContext().getString(R.string.str_err_export_cookie_empty)));
            } else {
                Logger.log(LOG_TAG, "export cookie: " + cookies);
                // Encryption is keyed by this device's id, and importCookie and syncCookie decrypt
                // with the same derivation.
                String encode = CookieCrypto.encrypt(AppUtils.getDeviceId(config.getPackageProviders(),config.getContext()), cookies);
                CookieSync cookieSync = new CookieSync(encode);
                KingIdController.Config.getExportCookieCallbackOf(config).onSuccess(cookieSync);
            }

        } catch (UnsupportedEncodingException unsupportedEncodingException) {

            KingIdException kingIdException = new KingIdException(104, config.getContext().getString(R.string.str_err_export_cookie));
            KingIdController.Config.getExportCookieCallbackOf(config).onFailed(kingIdException);
        } catch (Exception ex) {
            KingIdException kingIdException = new KingIdException(104, config.getContext().getString(R.string.str_err_export_cookie));
            KingIdController.Config.getExportCookieCallbackOf(config).onFailed(kingIdException);
        }
    }

    /**
     * Requires the sync callback and the package list; if either is null it only logs and returns,
     * with no callback. It gathers entries from this app's provider and each listed package's
     * provider and keeps the one with the largest create_at. It stores that value in its own
     * provider, then decrypts it into the WebView. An empty decryption gives 106, a decryption
     * exception gives 107, and no usable entry gives 106.
     */
    public void syncCookie() {
        if (config.getSyncCookieCallback() == null) {
            Log.d(LOG_TAG, "OnKingIdSyncCookieCallback of KingIDController is null.");
            return;
        }
        if (config.getPackageProviders() == null) {
            Log.d(LOG_TAG, "List package content provider of KingIDController is null.");
            return;
        }
        ArrayList<CookieSync> cookieSyncs = getAllCookieSyncs();
        CookieSync cookieSync = new CookieSync();
        // With no entries, the default empty CookieSync falls through to the 106 failure below.
        if (cookieSyncs.size() > 0) {
            cookieSync = cookieSyncs.get(0);
            for (int i = 0; i < cookieSyncs.size(); i++) {
                // Using >= means ties go to the later entry. For example, own 100, A 200 and B 200
                // pick B.
                if (cookieSyncs.get(i).getCreateAt() >= cookieSync.getCreateAt()) {
                    cookieSync = cookieSyncs.get(i);
                }
            }
        }
        if (!TextUtils.isEmpty(cookieSync.getCookie())) {
            // The chosen value is stored here before it is decrypted, so an entry that later fails
            // to decrypt is still written into this app's provider.
            if(!hasOwnCookieSync()){
                insertCookieSync(cookieSync.getCookie());
            }else{
                updateCookieSync(cookieSync.getCookie());
            }
            try {
                String url = "";
                if (config.isDebug()) {
                    url = ".staging-accounts.example";
                } else {
                    url = ".accounts-portal.example";
                }
                CookieManager cm = android.webkit.CookieManager.getInstance();
                String decode = CookieCrypto.decrypt(AppUtils.getDeviceId(config.getPackageProviders(),config.getContext()), cookieSync.getCookie());
                if (!TextUtils.isEmpty(decode)) {
                    // Blanks the five known session cookies first, so stale values do not survive
                    // when the new string omits one of them.
                    resetCookies();
                    // Each piece is passed to setCookie as it is, so a space after ";" stays at
                    // the start of the next piece.
                    String[] arr = decode.split(";");
                    for (String v : arr) {
                        cm.setCookie(url, v);
                    }
                    config.getSyncCookieCallback().onSuccess(true);
                } else {
                    config.getSyncCookieCallback().onFailed(new
                            KingIdException(106, config.getContext().getString(R.string.str_sync_cookie_err_invalid)));
                }
            } catch (Exception ex) {
                Logger.log(LOG_TAG, "Exception: " + ex.getMessage());
                config.getSyncCookieCallback().onFailed(new
                        KingIdException(107, config.getContext().getString(R.string.str_sync_cookie_err_decrypt)));
            }
        } else {
            config.getSyncCookieCallback().onFailed(new
                    KingIdException(106, config.getContext().getString(R.string.str_sync_cookie_err_invalid)));
        }
    }


    /**
     * Null input and an empty cookie both report 105. The decrypted text is accepted only if it
     * contains this device's id. Otherwise it reports 103 when "sessionId" is absent and 104 when
     * it is present; a decryption exception also gives 104. Unlike syncCookie, nothing is written
     * to the content provider. The import callback must be set.
     */
    public void importCookie(CookieSync cookieSync) {
        if (cookieSync != null) {
            try {
                String url = "";
                if (config.isDebug()) {
                    url = ".staging-accounts.example";
                } else {
                    url = ".accounts-portal.example";
                }
                CookieManager cm = android.webkit.CookieManager.getInstance();
                String encode = cookieSync.getCookie();
                if (TextUtils.isEmpty(encode)) {
                    KingIdController.Config.getImportCookieCallbackOf(config).
                            onFailed(new KingIdException(105, config.getContext().getString(R.string.str_err_cookie_is_empty)));
                } else {
                    String decode = CookieCrypto.decrypt(AppUtils.getDeviceId(config.getPackageProviders(),config.getContext()), encode);

                    // The device-id check ties a payload to the device that exported it, because
                    // export encrypts with that same id.
                    if (decode.contains(AppUtils.getDeviceId(config.getPackageProviders(),config.getContext()))) {
                        String[] arr = decode.split(";");
                        resetCookies();
                        for (String v : arr) {
                            cm.setCookie(url, v);
                        }
                        KingIdController.Config.getImportCookieCallbackOf(config).onSuccess(true);
                    } else {
                        if (!decode.contains("sessionId")) {
                            KingIdController.Config.getImportCookieCallbackOf(config).
                                    onFailed(new KingIdException(103, config.getContext().getString(R.string.str_cookie_not_session)));
                        } else {
                            KingIdController.Config.getImportCookieCallbackOf(config).onFailed(new
                                    KingIdException(104, config.getContext().getString(R.string.str_import_err_cookie_invalied)));
                        }
                    }
                }
            } catch (Exception ex) {
                KingIdController.Config.getImportCookieCallbackOf(config).onFailed(new
                        KingIdException(104, config.getContext().getString(R.string.str_import_err_cookie_invalied)));
            }

        } else {
            KingIdController.Config.getImportCookieCallbackOf(config).onFailed(new
                    KingIdException(105, config.getContext().getString(R.string.str_err_import_cookie_null)));
        }
    }

    /**
     * Without a token it fails at once on the caller's thread with 500. Otherwise it queries on a
     * new thread, and the callbacks run there, not on the main thread.
     */
    public void getUserInfo(final OnKingIdResponse<UserInfo> callback) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken(config.getContext());
            if(accessToken !=null && !TextUtils.isEmpty(accessToken.getAccessToken())){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The token captured from the enclosing method is read inside the
                        // Runnable.
                        String userInfoData = KingIdAuthentication.getUserInfo(accessToken.getAccessToken(),getConfigOf(KingIdController.this).isDebug());
                        ResponseUserInfo responseUserInfo = ResponseUserInfo.convertToObj(userInfoData);
                        if (responseUserInfo != null) {
                            // Signal 1 means success. Any other signal reports the server's
                            // message and error code, keeping the localized text and 404 if either
                            // getter throws.
                            if (responseUserInfo.getSignal() == 1) {
                                if (callback != null) callback.onSuccess(responseUserInfo.getUserInfo());
                            } else {
                                if (callback != null) {
                                    String errText = getConfigOf(KingIdController.this).getContext().getString(R.string.str_getuserinfo_failed);
                                    int errCode = 404;
                                    try {
                                        errText = responseUserInfo.getMessage();
                                        errCode = responseUserInfo.getErrorCode();
                                    } catch (Exception ex) {
                                    }
                                    KingIdException kingIdException = new KingIdException(errCode, errText);
                                    callback.onFailed(kingIdException);
                                }
                            }
                        } else {
                            // The response could not be parsed, so it reports 404.
                            if (callback != null) {
                                KingIdException kingIdException = new KingIdException(404, getContext().getString(R.string.str_getuserinfo_failed));
                                callback.onFailed(kingIdException);
                            }
                        }
                    }
                }).start();
            }else{
                if (callback != null) {
                    callback.onFailed(new KingIdException(500,getContext().getString(R.string.str_token_invalid)));
                }
            }
    }

    /**
     * Synchronous variant that makes the request on the caller's thread. Without a token it
     * returns a freshly constructed ResponseUserInfo. If parsing fails it returns signal 0 with
     * the raw response as the message. Otherwise it returns the parsed object, whatever its
     * signal.
     */
    public ResponseUserInfo getUserInfo() {
        ResponseUserInfo responseUserInfo = new ResponseUserInfo();
        AccessToken accessToken = AccessToken.getCurrentAccessToken(config.getContext());
        if(accessToken !=null && !TextUtils.isEmpty(accessToken.getAccessToken())){
            String userInfoData = KingIdAuthentication.getUserInfo(accessToken.getAccessToken(),config.isDebug());
            if ((responseUserInfo = ResponseUserInfo.convertToObj(userInfoData)) != null) {
                if (responseUserInfo.getSignal() == 1) {
                    responseUserInfo.setSignal(1);
                    responseUserInfo.setMessage(responseUserInfo.getMessage());
                    responseUserInfo.setUserInfo(responseUserInfo.getUserInfo());
                } else {
                    return responseUserInfo;
                }
            } else {
                ResponseUserInfo errResponseUserInfo = new ResponseUserInfo();
                errResponseUserInfo.setSignal(0);
                errResponseUserInfo.setMessage(userInfoData);
                errResponseUserInfo.setUserInfo(null);
                return errResponseUserInfo;
            }
        }
        return responseUserInfo;
    }


    /**
     * Builds JSON of the form
     * {"device_id":…,"device_model":…,"os_platform":"android","version_app":…}. Exceptions from
     * put are swallowed, so the keys added before a failure are still returned.
     */
    public final String buildDeviceInfo() {
        JSONObject deviceInfoJson = new JSONObject();
        String androidDeviceId = AppUtils.getDeviceId(config.getPackageProviders(),config.getContext());
        String deviceName = getDeviceName(getContext());
        String osPlatform = "android";
        try {
            deviceInfoJson.put("device_id", androidDeviceId);
            // An empty Bluetooth name, from a missing permission or a failed lookup, falls back to
            // Build.MODEL.
            deviceInfoJson.put("device_model", TextUtils.isEmpty(deviceName) ? Build.MODEL : deviceName);
            deviceInfoJson.put("os_platform", osPlatform);
            deviceInfoJson.put("version_app", getVersionApp()
            );
        } catch (Exception ex) {
        }
        return deviceInfoJson.toString();
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * Null-safe, unlike most callers that use config directly.
     */
    public Context getContext() {
        return this.config == null ? null : config.getContext();
    }
    /**
     * Removes every WebView cookie, not only those of the auth domain. API 22 and above clear and
     * flush so the removal persists. Older versions bracket the removal with CookieSyncManager,
     * which is the only use of the context parameter.
     */
    public final void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Sets five named cookies to empty values on the active domain; other cookies are left alone.
     * The leading dot in the domain matches the one used when cookies are imported.
     */
    public final void resetCookies() {
        String url = "";
        if (config.isDebug()) {
            url = ".staging-accounts.example";
        } else {
            url = ".accounts-portal.example";
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, "DI=");
        cookieManager.setCookie(url, "sessionId=");
        cookieManager.setCookie(url, "VID_CHOOSER=");
        cookieManager.setCookie(url, "VID_AS=");
        cookieManager.setCookie(url, "cb=");
    }

    /**
     * Like the other fluent setters, this writes into the shared config and returns this, so calls
     * can be chained after initialized.
     */
    public KingIdController setOnKingIdLoginCallback(OnKingIdLoginCallback callback) {
        config.setLoginCallback(callback);
        return this;
    }

    public KingIdController setOnKingIdSyncCookieCallback(OnKingIdSyncCookieCallback callback) {
        config.setSyncCookieCallback(callback);
        return this;
    }

    public KingIdController setOnExportCookie(OnKingIdExportCookie callbackOnExportCookie) {
        config.setExportCookieCallback(callbackOnExportCookie);
        return this;
    }

    /**
     * Names the packages whose "<package>.CookieSyncContentProvider/cookie_sync" providers are
     * read by getAllCookieSyncs. The list is also passed to AppUtils.getDeviceId wherever that id
     * keys cookie encryption. syncCookie refuses to run while it is null.
     */
    public KingIdController setListPackageProvider(ArrayList<String> listPackages) {
        config.setPackageProviders(listPackages);
        return this;
    }

    public KingIdController setOnImportCookie(OnKingIdImportCookie callbackOnImportCookie) {
        config.setImportCookieCallback(callbackOnImportCookie);
        return this;
    }

    /**
     * Stores the language for the login URI and also switches the locale of the stored context's
     * Resources. That way, localized error strings from getString follow the chosen language; EN
     * and VI are the provided codes.
     */
    public KingIdController setLanguageDisplay(String lang) {
        config.setLanguage(lang);
        Locale locale = new Locale(lang);
        Resources resources = getContext().getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Before API 17, the public locale field is assigned directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        resources.updateConfiguration(configuration, metrics);
        return this;
    }

    public KingIdController setDisableAuthViaPhone(boolean disableAuthViaPhone) {
        config.setDisableAuthViaPhone(disableAuthViaPhone);
        return this;
    }

    public boolean isDebug() {
        return config != null && config.isDebug();
    }

    public KingIdController setDebug(boolean debug) {
        config.setDebug(debug);
        return this;
    }

    public boolean isDisableExitLogin() {
        return config != null && config.isDisableExitLogin();
    }

    /**
     * Only stored here; its effect depends on whatever reads isDisableExitLogin.
     */
    public KingIdController setDisableExitLogin(boolean disableExitLogin) {
        config.setDisableExitLogin(disableExitLogin);
        return this;
    }

    /**
     * Returns 0 when config is null; otherwise it returns the stored value, which defaults to
     * full-sensor.
     */
    public int orientation() {
        return config == null ? 0 : config.getOrientation();
    }

    public KingIdController setOrientation(int orientation) {
        config.setOrientation(orientation);
        return this;
    }

    /**
     * A non-empty userId wins over phoneNumber, and with both empty the username is "". It
     * requires authCode from getArrayAccount; without it the login callback gets 300. Exceptions
     * while building the URI or starting the activity report 400 when a login callback is set.
     */
    public void quickLogin(String userId, String phoneNumber) {
        String username = "";
        if(!TextUtils.isEmpty(userId)){
            username = userId;
        }else if(!TextUtils.isEmpty(phoneNumber)){
            username = phoneNumber;
        }
        try {
            Intent intent = new Intent(config.getContext(), KingIdQuickLoginActivity.class);
            if (!TextUtils.isEmpty(authCode)) {
                String uri = KingIdAuthentication.quickLogin(AppUtils.getDeviceId(config.getPackageProviders(),config.getContext()),
                        getConfig().getClientId(), username, authCode, String.valueOf(System.currentTimeMillis()), config.isDebug());
                Logger.log(LOG_TAG, uri);
                intent.putExtra("URI", uri);
                config.getContext().startActivity(intent);
            } else {
                KingIdController.Config.getLoginCallbackOf(config).onFailed(
                        new KingIdException(300, "Dose not has code !"));
            }
        }catch (Exception e){
            if(KingIdController.Config.getLoginCallbackOf(config) != null){
                KingIdException kingIdException = new KingIdException(400,getContext().getString(R.string.str_network_err));
                KingIdController.Config.getLoginCallbackOf(config).onFailed(kingIdException);
            }
        }
    }

    /**
     * True when this app's own provider returns at least one row. That choice decides whether
     * syncCookie inserts or updates.
     */
    public final boolean hasOwnCookieSync(){
        if(queryCookieSync("content://"+config.getContext().getPackageName()+".CookieSyncContentProvider/cookie_sync") != null){
            return true;
        }
        return false;
    }

    /**
     * Overwrites value and create_at on every row, because the selection is null. An empty value
     * is ignored and provider errors are swallowed.
     */
    public final void updateCookieSync(String value) {
        try {
            if (!TextUtils.isEmpty(value)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("value", value);
                contentValues.put("create_at", System.currentTimeMillis());
                config.getContext().getContentResolver().update(Uri.parse("content://"+config.getContext().getPackageName()+".CookieSyncContentProvider/cookie_sync"), contentValues, null,null);
                contentValues.clear();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Adds a row with the value and the current time. An empty value is ignored and errors are
     * swallowed, so a failed insert is silent.
     */
    public final void insertCookieSync(String value) {
        try {
            if (!TextUtils.isEmpty(value)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("value", value);
                contentValues.put("create_at", System.currentTimeMillis());
                config.getContext().getContentResolver().insert(Uri.parse("content://"+config.getContext().getPackageName()+".CookieSyncContentProvider/cookie_sync"), contentValues);
                contentValues.clear();
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Own entry first, then the listed packages in list order. That order decides ties in
     * syncCookie. Providers that are absent or fail are skipped, because queryCookieSync returns
     * null for them.
     */
    public final ArrayList<CookieSync> getAllCookieSyncs() {
        ArrayList<CookieSync> arr = new ArrayList<CookieSync>();
        CookieSync selfCookie = queryCookieSync("content://"+config.getContext().getPackageName()+".CookieSyncContentProvider/cookie_sync");
        if(selfCookie != null){
            arr.add(selfCookie);
        }
        if (config.getPackageProviders() != null) {
            for (String packageName : config.getPackageProviders()) {
                CookieSync cookieSync = queryCookieSync("content://" + packageName + ".CookieSyncContentProvider/cookie_sync");
                if (cookieSync != null) {
                    arr.add(cookieSync);
                }
            }
        }
        return arr;
    }

    /**
     * Asks for the single newest row by id. It returns null for a null cursor, an empty result or
     * any exception, such as a missing provider, a denied access or a missing column making
     * getColumnIndex return -1. Try-with-resources closes the cursor.
     */
    public final CookieSync queryCookieSync(String uri) {
        try (Cursor cursor = config.getContext().getContentResolver().query(Uri.parse(uri), null, null, null, "id DESC LIMIT 1")) {
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            CookieSync cookieSync = new CookieSync();
            cookieSync.setCookie(cursor.getString(cursor.getColumnIndex("value")));
            cookieSync.setCreateAt(cursor.getLong(cursor.getColumnIndex("create_at")));
            return cookieSync;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Holds the settings and callbacks read by the controller. Its fields are public, so they can
     * be changed without the setters.
     */
    public static class Config {
        public Context context;
        public OnKingIdLoginCallback loginCallback;
        public OnKingIdSyncCookieCallback syncCookieCallback;
        public OnKingIdExportCookie exportCookieCallback;
        public OnKingIdImportCookie importCookieCallback;

        public String clientId, clientSecret;
        /**
         * debug chooses between staging and release everywhere: getBaseUrl, the cookie domain and
         * each KingIdAuthentication call.
         */
        public boolean disableAuthViaPhone, debug = false, disableExitLogin;
        public String baseUrl;
        /**
         * Default screen orientation until setOrientation changes it.
         */
        public int orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        public String language;
        public ArrayList<String> packageProviders;

        /**
         * Static accessors used by the controller; only this one goes through a getter, and the
         * others read fields directly.
         */
        public static OnKingIdLoginCallback getLoginCallbackOf(Config config) {
            return config.getLoginCallback();
        }
        public static String getClientSecretOf(Config config) {
            return config.clientSecret;
        }
        public static String getClientIdOf(Config config) {
            return config.clientId;
        }
        public static OnKingIdExportCookie getExportCookieCallbackOf(Config config) {
            return config.exportCookieCallback;
        }
        public static OnKingIdImportCookie getImportCookieCallbackOf(Config config) {
            return config.importCookieCallback;
        }
        public static void setDebugOf(Config config, boolean isDebug) {
            config.setDebug(isDebug);
        }
        public String getClientId() {
            return clientId;
        }
        public Config setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }
        public Config setPackageProviders(ArrayList<String> packages) {
            this.packageProviders = packages;
            return this;
        }
        public ArrayList<String> getPackageProviders() {
            return this.packageProviders;
        }
        public String getClientSecret() {
            return clientSecret;
        }
        public Config setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }
        /**
         * Recomputes the URL from debug on each call and caches it in baseUrl, so the field
         * reflects the mode at the most recent call.
         */
        public String getBaseUrl() {
            this.baseUrl = debug ? "https://auth.staging-accounts.example" : "https://auth.accounts-portal.example";
            return this.baseUrl;
        }
        public Context getContext() {
            return context;
        }
        public Config setContext(Context context) {
            this.context = context;
            return this;
        }
        public OnKingIdLoginCallback getLoginCallback() {
            return loginCallback;
        }
        public Config setLoginCallback(OnKingIdLoginCallback loginCallback) {
            this.loginCallback = loginCallback;
            return this;
        }
        public String getLanguage() {
            return this.language;
        }

        public OnKingIdSyncCookieCallback getSyncCookieCallback() {
            return syncCookieCallback;
        }

        public Config setSyncCookieCallback(OnKingIdSyncCookieCallback syncCookieCallback) {
            this.syncCookieCallback = syncCookieCallback;
            return this;
        }

        public Config setExportCookieCallback(OnKingIdExportCookie exportCookieCallback) {
            this.exportCookieCallback = exportCookieCallback;
            return this;
        }
        public Config setImportCookieCallback(OnKingIdImportCookie importCookieCallback) {
            this.importCookieCallback = importCookieCallback;
            return this;
        }
        public Config setLanguage(String lang) {
            this.language = lang;
            return this;
        }
        public boolean isDisableAuthViaPhone() {
            return disableAuthViaPhone;
        }
        public Config setDisableAuthViaPhone(boolean disableAuthViaPhone) {
            this.disableAuthViaPhone = disableAuthViaPhone;
            return this;
        }
        public boolean isDebug() {
            return debug;
        }
        public final void setDebug(boolean debug) {
            this.debug = debug;
        }
        public boolean isDisableExitLogin() {
            return disableExitLogin;
        }
        public void setDisableExitLogin(boolean disableExitLogin) {
            this.disableExitLogin = disableExitLogin;
        }
        public int getOrientation() {
            return orientation;
        }
        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }
    }
}
