/*
 * Receives the activity's WebView navigation and page events and drives each step of the sign-in
 * flow through the activity's static accessors. handleUrl decides every navigation: an empty URL,
 * no network, the invalid-app page, a missing config and redirects to the configured base URL each
 * keep the WebView from loading that URL, while any other URL is shown with a progress dialog. A
 * base-URL redirect with a non-empty code starts the token exchange; a missing or empty code, or a
 * malformed URL, finishes the activity with a failure. Page callbacks hide progress, flush cookies
 * and call a page-side hook, and errors and certificate problems are passed back to the activity.
 */
package com.solvevia.kingidsdk;

import static com.solvevia.kingidsdk.KingIdAuthenActivity.dismissProgressFor;
import static com.solvevia.kingidsdk.KingIdAuthenActivity.exchangeCodeFor;
import static com.solvevia.kingidsdk.KingIdAuthenActivity.getEmptyTextView;
import static com.solvevia.kingidsdk.KingIdAuthenActivity.getInvalidAppUrl;
import static com.solvevia.kingidsdk.KingIdAuthenActivity.getTag;
import static com.solvevia.kingidsdk.KingIdAuthenActivity.getWebView;
import static com.solvevia.kingidsdk.KingIdAuthenActivity.showProgressFor;
import static com.solvevia.kingidsdk.KingIdAuthenActivity.showRetrySnackbarFor;
import static com.solvevia.kingidsdk.KingIdAuthenActivity.verifyCertificateFor;

import sdk.core.util.AppUtils;
import sdk.core.util.Logger;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.util.Map;

/**
 * Xử lý logic WebViewClient cho webView trong KingIdAuthenActivity
 */
public class KingIdWebViewClient extends WebViewClient {
    /**
     * Every UI change and login callback goes through this activity.
     */
    public final KingIdAuthenActivity activity;

    // Dependency injection: Nhận KingIdAuthenActivity qua constructor
    public KingIdWebViewClient(KingIdAuthenActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        String url = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            url = webResourceRequest.getUrl().toString();
        }
        CookieManager.getInstance().getCookie(url);
        // handleUrl returns true when a page may load, while this method returns true to block it,
        // hence the negation.
        return !handleUrl(webView, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return !handleUrl(webView, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // Calls the hook as soon as content is visible, and again when the page finishes.
        notifyNativeReady();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        getWebView(activity).setVisibility(View.VISIBLE);
        dismissProgressFor(activity);
        notifyNativeReady();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Flushing after each page keeps cookies set during sign-in stored before onStop reads
            // them.
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failures of images, scripts and other subresources are ignored; only the main page shows
        // the error text and retry snackbar.
        if (!request.isForMainFrame()) return;
        // getDescription needs API 23, so older devices show a generic message instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.log("onPageFinished: " + error.getDescription());
        }
        dismissProgressFor(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getEmptyTextView(activity).setText(error.getDescription());
        } else {
            getEmptyTextView(activity).setText(activity.getString(R.string.unknown_error));
        }
        showRetrySnackbarFor(activity, activity.getString(R.string.str_error_connect_internet),
                activity.getString(R.string.str_error_connect_internet_action));
    }

    /**
     * Unlike the newer overload, this one closes the activity and passes the WebView error code
     * straight to onFailed, so a host lookup failure arrives as code -2 (ERROR_HOST_LOOKUP).
     */
    @Deprecated
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        Logger.log("onPageFinished: " + description + " failingUrl: " + failingUrl);
        dismissProgressFor(activity);
        getWebView(activity).setVisibility(View.GONE);
        getEmptyTextView(activity).setVisibility(View.GONE);
        getEmptyTextView(activity).setText(description);
        activity.finish();
        if (activity.loginCallback != null) {
            activity.loginCallback.onFailed(new KingIdException(errorCode, description));
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // verifyCertificate either proceeds or shows a dialog whose button cancels the handler.
        verifyCertificateFor(activity, webView, sslErrorHandler, sslError);
    }

    /**
     * Runs only when the controller exists and exit is allowed; posting to the WebView queue runs
     * the javascript: call on the UI thread after the current callback returns.
     */
    public final void notifyNativeReady() {
        // Register hook callback
        if (KingIdController.shared() != null && !KingIdController.shared().isDisableExitLogin()) {
            if (getWebView(activity) != null) {
                getWebView(activity).post(new Runnable() {
                    @Override
                    public void run() {
                        getWebView(activity).loadUrl("javascript:onRegisterCallBackNative('newSDK');");
                    }
                });
            }
        }
    }

    /**
     * The checks run in a fixed order (empty URL, network, invalid-app page, config, base URL),
     * and only the final branch returns true.
     */
    public final boolean handleUrl(WebView webView, String url) {
        if (TextUtils.isEmpty(url)) {
            Logger.logWithTag(getTag(), "Url loading is empty");
            webView.stopLoading();
            activity.finish();
            if (activity.loginCallback != null) {
                activity.loginCallback.onFailed(new KingIdException(401, activity.getString(R.string.str_network_err)));
            }
            return false;
        }
        getEmptyTextView(activity).setVisibility(View.GONE);
        getEmptyTextView(activity).setOnClickListener(null);
        dismissProgressFor(activity);
        // No network keeps the activity open, unlike the other failures, and offers a tap on the
        // message to reload the WebView.
        if (!AppUtils.isNetworkAvailable(activity)) {
            Logger.logWithTag(getTag(), "Invalid application");
            getWebView(activity).setVisibility(View.GONE);
            getEmptyTextView(activity).setText(activity.getString(R.string.str_network_unavaiable_click));
            getEmptyTextView(activity).setVisibility(View.VISIBLE);
            getEmptyTextView(activity).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getWebView(activity).reload();
                }
            });
            return false;
        } else if (url.equalsIgnoreCase(getInvalidAppUrl(activity))) {
            Logger.logWithTag(getTag(), "Invalid application");
            webView.stopLoading();
            activity.finish();
            if (activity.loginCallback != null) {
                activity.loginCallback.onFailed(new KingIdException(100, activity.getString(R.string.str_invalid_application)));
            }
            return false;
        } else {
            KingIdController.Config config = KingIdController.shared() != null ? KingIdController.shared().getConfig() : null;
            if (config == null) {
                webView.stopLoading();
                dismissProgressFor(activity);
                activity.finish();
                if (activity.loginCallback != null) {
                    activity.loginCallback.onFailed(new KingIdException(101, activity.getString(R.string.str_instance_null)));
                }
                return false;
            } else if (url.startsWith(config.getBaseUrl().toLowerCase())) {
                // Hidden and stopped so the redirect page itself never renders.
                getWebView(activity).setVisibility(View.INVISIBLE);
                getWebView(activity).stopLoading();
                try {
                    Map<String, String> queryParams = AppUtils.parseQuery(new URL(url));
                    // Outcomes: a non-empty code starts the exchange, an empty code fails with
                    // 505, no code parameter fails with 401, and an unparsable URL fails with 401.
                    if (queryParams.containsKey("code")) {
                        String code = queryParams.get("code");
                        if (!TextUtils.isEmpty(code)) {
                            // The configured base URL goes along as the redirect URL for the
                            // exchange.
                            exchangeCodeFor(activity, code, config.getBaseUrl());
                            showProgressFor(activity);
                            return false;
                        }
                        dismissProgressFor(activity);
                        activity.finish();
                        if (activity.loginCallback != null) {
                            activity.loginCallback.onFailed(new KingIdException(505, activity.getString(R.string.str_getauthen_code)));
                        }
                        return false;
                    }
                    activity.finish();
                    if (activity.loginCallback != null) {
                        activity.loginCallback.onFailed(new KingIdException(401, activity.getString(R.string.str_getauthen_code)));
                    }
                    return false;
                } catch (Exception e) {
                    activity.finish();
                    if (activity.loginCallback != null) {
                        activity.loginCallback.onFailed(new KingIdException(401, activity.getString(R.string.str_getauthen_code)));
                    }
                    return false;
                }
            } else {
                // Ordinary pages load with progress showing until onPageFinished or an error
                // dismisses it.
                getWebView(activity).setVisibility(View.VISIBLE);
                showProgressFor(activity);
                return true;
            }
        }
    }
}
