/*
 * Runs the sign-in web flow. onCreate reads the start URL, action type and package list from the
 * launching intent, takes the shared controller's config, and loads the URL into a WebView set up
 * with JavaScript, DOM storage, cookies, a bridge object and the companion web view client. That
 * client reaches back through the static accessors to show or hide progress, report errors, check
 * certificates and pass on an authorization code, which exchangeCodeAsync exchanges on a new
 * thread. On stop, the SSO domain's cookies are flushed, encrypted with a device id and saved
 * through this app's cookie-sync content provider. Results reach the host app through the config's
 * login callback.
 */
package com.solvevia.kingidsdk;

import sdk.core.util.AppUtils;
import sdk.core.util.CookieCrypto;
import sdk.core.util.JsBridge;
import sdk.core.util.SdkInitializer;
import sdk.core.util.TrustManagerProvider;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.CookieSync;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class KingIdAuthenActivity extends AppCompatActivity {

    public static final String TAG = KingIdAuthenActivity.class.getName();

    /**
     * Replaced by a new dialog on every showProgress and set to null by dismissProgress, so it may
     * be null between those calls.
     */
    public ProgressDialog progressDialog;

    public WebView webView;
    public OnKingIdLoginCallback loginCallback;
    /**
     * Stays 0 unless the intent carries ACTION_TYPE; only the value 2 changes anything, by adding
     * the change-password flag to the start URL.
     */
    public int actionType;
    /**
     * Loaded by setupWebView and reloaded by the snackbar retry action; it starts empty rather
     * than null.
     */
    public String startUrl = "";
    public TextView emptyTextView;
    /**
     * Fed to AppUtils.getDeviceId, whose result keys the cookie encryption and the session
     * checksum; replaced by the intent's PACKAGES list when present.
     */
    public ArrayList<String> packages = new ArrayList<>();
    /**
     * Production value by default; onCreate picks the dev or production URL by the debug flag, and
     * the web view client fails the login with code 100 when navigation reaches exactly this URL.
     */
    public String invalidAppUrl = "https://oauth.sso-service.example/sdk/notice/invalidApp";

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    private void eventClickExitAccount(String action) {
        // Only the exact action "click" triggers the cookie read, and the debug flag picks which
        // SSO cookie domain is read.
        if (action != null && action.equals("click")) {
            CookieManager.getInstance().getCookie(KingIdController.shared().isDebug() ? ".sso-dev.example" : ".sso-service.example");
        }
    }

    // Static accessors used by the WebView client and background tasks
    public static WebView getWebView(KingIdAuthenActivity activity) {
        return activity.webView;
    }

    public static void dismissProgressFor(KingIdAuthenActivity activity) {
        activity.dismissProgress();
    }

    public static TextView getEmptyTextView(KingIdAuthenActivity activity) {
        return activity.emptyTextView;
    }

    public static void showRetrySnackbarFor(KingIdAuthenActivity activity, String message, String action) {
        activity.showSnackbar(message, action);
    }

    public static void verifyCertificateFor(KingIdAuthenActivity activity, WebView view, SslErrorHandler handler, SslError error) {
        activity.verifyCertificate(view, handler, error);
    }

    public static String getTag() {
        return TAG;
    }

    public static String getInvalidAppUrl(KingIdAuthenActivity activity) {
        return activity.invalidAppUrl;
    }

    /**
     * Used by the web view client once a redirect to the base URL carries a non-empty code.
     */
    public static void exchangeCodeFor(KingIdAuthenActivity activity, String code, String redirectUrl) {
        activity.exchangeCodeAsync(code, redirectUrl);
    }

    public static void showProgressFor(KingIdAuthenActivity activity) {
        activity.showProgress();
    }

    public static void saveDeviceSessionFor(KingIdAuthenActivity activity) {
        activity.saveDeviceSession();
    }

    public static String getStartUrl(KingIdAuthenActivity activity) {
        return activity.startUrl;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Falls back to full-sensor rotation when no controller instance exists yet.
        setRequestedOrientation(KingIdController.shared() != null ? KingIdController.shared().orientation() : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        super.onCreate(bundle);
        setContentView(R.layout.activity_viet_id_authen);
        Intent intent = getIntent();
        // When the key is absent actionType stays 0; the default of 1 here only matters if the key
        // is present.
        if (intent.hasExtra("ACTION_TYPE")) {
            actionType = intent.getIntExtra("ACTION_TYPE", 1);
        }
        // uri_from_user wins over URI; with neither, startUrl stays empty.
        if (intent.hasExtra("uri_from_user")) {
            startUrl = intent.getStringExtra("uri_from_user");
        } else if (intent.hasExtra("URI")) {
            startUrl = intent.getStringExtra("URI");
        }
        if (intent.hasExtra("PACKAGES")) {
            packages = intent.getStringArrayListExtra("PACKAGES");
        }
        // The flag is appended with a leading &, so it presumes the start URL already has a query
        // string, as in ?client_id=x becoming ?client_id=x&change_pass=1.
        if (actionType == 2) {
            startUrl = startUrl.concat("&change_pass=1");
        }
        new SdkInitializer(this);
        progressDialog = new ProgressDialog(this);
        emptyTextView = findViewById(R.id.textview_empty);
        webView = findViewById(R.id.webview_login_native);
        KingIdController.Config config = KingIdController.shared() != null ? KingIdController.shared().getConfig() : null;
        // Without a controller or config nothing can be loaded, so the activity closes before
        // initWebView and reports error 101 if a callback is set.
        if (config == null) {
            dismissProgress();
            finish();
            if (loginCallback != null) {
                loginCallback.onFailed(new KingIdException(101, getString(R.string.str_instance_null)));
                return;
            }
            return;
        }
        invalidAppUrl = config.isDebug() ? "https://router.sso-dev.example/sdk/notice/invalidApp" : "https://oauth.sso-service.example/sdk/notice/invalidApp";
        // Must be set before initWebView, because the web view client reads activity.loginCallback
        // on every failed navigation.
        loginCallback = config.getLoginCallback();
        initWebView();
    }

    /**
     * A cancel by the back key finishes the whole activity, while touches outside the dialog are
     * ignored; any exception from showing is swallowed.
     */
    public final void showProgress() {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.str_please_wait));
            progressDialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Any exception, such as progressDialog already being null, is swallowed, and the field ends
     * null either way.
     */
    public final void dismissProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
        }
        progressDialog = null;
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history; leaving is considered only on the first page.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }

        // When the controller disables exit, back on the first page does nothing and the user
        // stays on the login page.
        if (KingIdController.shared() != null && KingIdController.shared().isDisableExitLogin()) {
            return;
        }
        finish();
        if (loginCallback != null) {
            loginCallback.onCancel();
        }
    }

    @Override
    public void onStop() {
        // Flushing first makes the cookie store current before the SSO cookie is read and saved
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
        String cookie = CookieManager.getInstance().getCookie(((KingIdController.shared().isDebug()) ? ".sso-dev.example" : ".sso-service.example"));
        // The first save inserts a row when the provider has none; later saves update rather than
        // add rows.
        if (!isCookieSyncAvailable()) {
            insertCookieSync(cookie);
        } else {
            writeCookieSync(cookie);
        }
        super.onStop();
    }

    public final void initWebView() {
        setupWebView();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public final void setupWebView() {
        // Hides any error text left from an earlier load.
        emptyTextView.setVisibility(View.GONE);

        // Settings
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Cached copies are used even when stale; the network is used only when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Cookie
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
            CookieManager.getInstance().flush();
        }
        webView.setWebChromeClient(new WebChromeClient());
        // Creating the sync manager here is what lets onStop and the client's onPageFinished call
        // CookieSyncManager.getInstance() on pre-Lollipop devices.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().acceptCookie();
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // JS
        webView.addJavascriptInterface(new JsBridge(webView, this), "KingBridgeHandler");
        // Client
        webView.setWebViewClient(new KingIdWebViewClient(this));
        // UA
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " KingIDSDk-Android/1.1.4.8");

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Loading comes last so the settings, cookie policy, bridge, client and user agent all
        // apply to the first request.
        webView.loadUrl(startUrl);
    }

    /**
     * Turns the failing certificate into an X509Certificate and hands it to each X509 trust
     * manager from TrustManagerProvider; then any error flag other than SSL_UNTRUSTED also counts
     * as failure. Only when nothing throws does the load proceed. For example, a certificate the
     * trust managers accept but flagged SSL_EXPIRED throws at the flag loop and shows the expiry
     * dialog.
     */
    public final void verifyCertificate(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
        try {
            for (TrustManager trustManager : TrustManagerProvider.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    // The certificate's DER bytes come from the bundle SslCertificate.saveState
                    // builds; if they are missing, a null certificate is passed on as is.
                    byte[] certBytes = SslCertificate.saveState(sslError.getCertificate()).getByteArray("x509-certificate");
                    X509Certificate certificate = certBytes == null ? null
                            : (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certBytes));
                    ((X509TrustManager) trustManager).checkServerTrusted(new X509Certificate[]{certificate}, "ECDH_RSA");
                }
            }
            // SSL_UNTRUSTED is skipped because the trust managers above already judged trust;
            // errors {UNTRUSTED} pass, while {UNTRUSTED, IDMISMATCH} fail at IDMISMATCH.
            for (int other = 0; other < SslError.SSL_MAX_ERROR; other++) {
                if (other != SslError.SSL_UNTRUSTED && sslError.hasError(other)) throw new CertificateException("SSL error " + other);
            }
            sslErrorHandler.proceed();
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            // The message follows the primary error only, even when a different flag caused the
            // failure; unlisted errors get the generic text.
            int primaryError = sslError.getPrimaryError();
            String message = primaryError == SslError.SSL_NOTYETVALID ? "Giấy chứng nhận không hợp lệ."
                    : primaryError == SslError.SSL_EXPIRED ? "Giấy chứng nhận đã hết hạn."
                    : primaryError == SslError.SSL_IDMISMATCH ? "Máy chủ không hợp lệ."
                    : primaryError == SslError.SSL_UNTRUSTED ? "Giấy chứng nhận không đáng tin cậy." : "SSL Certificate error.";
            builder.setTitle("Error");
            builder.setMessage(message);
            // Not cancelable, so the only way out is the negative button, which cancels this load
            // but leaves the activity open.
            builder.setCancelable(false);
            builder.setNegativeButton("Hủy bỏ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    sslErrorHandler.cancel();
                }
            });
            builder.create().show();
        }
    }

    public final void exchangeCodeAsync(String code, String redirectUrl) {
        // Each call starts its own thread, keeping the network exchange off the UI thread.
        new Thread(new TokenExchangeTask(this, code, redirectUrl)).start();
    }

    /**
     * A null cursor, an empty table or a failed query all return null, so each counts as
     * unavailable and sends onStop down the insert path.
     */
    public final boolean isCookieSyncAvailable() {
        if (queryCookieSync("content://" + getPackageName() + ".CookieSyncContentProvider/" + "cookie_sync") != null) {
            return true;
        }
        return false;
    }

    /**
     * Encrypts with the device id as key and stamps create_at with the epoch milliseconds; an
     * empty encryption result writes nothing, and every exception is swallowed, so a failed save
     * is silent.
     */
    public final void writeCookieSync(String cookie) {
        try {
            String encrypted = CookieCrypto.encrypt(AppUtils.getDeviceId(packages, getApplicationContext()), cookie);
            if (!TextUtils.isEmpty(encrypted)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("value", encrypted);
                contentValues.put("create_at", System.currentTimeMillis());
                getContentResolver().update(Uri.parse("content://" + getPackageName() + ".CookieSyncContentProvider/" + "cookie_sync"), contentValues, null, null);
                contentValues.clear();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same encryption and row shape as writeCookieSync, but adds a new row instead of updating
     * existing ones.
     */
    public final void insertCookieSync(String cookie) {
        try {
            String encrypted = CookieCrypto.encrypt(AppUtils.getDeviceId(packages, getApplicationContext()), cookie);
            if (!TextUtils.isEmpty(encrypted)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("value", encrypted);
                contentValues.put("create_at", System.currentTimeMillis());
                getContentResolver().insert(Uri.parse("content://" + getPackageName() + ".CookieSyncContentProvider/" + "cookie_sync"), contentValues);
                contentValues.clear();
            }
        } catch (Exception ex) {
        }
    }

    public final CookieSync queryCookieSync(String uri) {
        // The sort string orders by descending id and limits to one row, and only the first row is
        // read, so the result is the newest entry; the cursor is closed by try-with-resources.
        try (Cursor cursor = getContentResolver().query(Uri.parse(uri), null, null, null, "id DESC LIMIT 1")) {
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            CookieSync cookieSync = new CookieSync();
            // A missing column makes getColumnIndex return -1, which throws here and ends in the
            // null return.
            cookieSync.setCookie(cursor.getString(cursor.getColumnIndex("value")));
            cookieSync.setCreateAt(cursor.getLong(cursor.getColumnIndex("create_at")));
            return cookieSync;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Without network it reports 503 and stops; otherwise it builds a checksum over the session
     * fields and sends the hash along with those same fields, swallowing any failure.
     */
    public final void saveDeviceSession() {
        if (!AppUtils.isNetworkAvailable(this)) {
            if (loginCallback != null) {
                loginCallback.onFailed(new KingIdException(503, getString(R.string.str_network_unavaiable)));
                return;
            }
            return;
        }
        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken(this);
        KingIdController.Config config = KingIdController.shared().getConfig();
        String appKey = AppUtils.getDeviceId(packages, getApplicationContext());
        String accessToken = currentAccessToken.getAccessToken();
        String clientId = config.getClientId();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String versionApp = KingIdController.shared().getVersionApp();
        // The fields sit between fixed start and end markers in the same order they are passed to
        // saveDeviceLogin, so reordering one side alone makes the hash disagree with the fields.
        String checksumSource = "CheckSession" + appKey + accessToken + clientId + "KingID" + timestamp + "1.1.4.8" + versionApp + "EndCheckToken";
        try {
            KingIdAuthentication.saveDeviceLogin(appKey, accessToken, clientId, "KingID", timestamp, "1.1.4.8", versionApp, CookieCrypto.hash(checksumSource));
        } catch (Exception ex) {
        }
    }

    /**
     * Anchored on layout_native; the fixed 2000 ms duration overrides LENGTH_LONG, and the action
     * reloads the start URL only when it is non-empty.
     */
    public final void showSnackbar(String msg, String action) {
        LinearLayout layout = findViewById(R.id.layout_native);
        Snackbar snackbar = Snackbar.make(layout, msg, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.setDuration(2000);
        snackbar.setAction(action, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(startUrl)) {
                    webView.loadUrl(startUrl);
                }
            }
        });
        snackbar.show();
    }
}
