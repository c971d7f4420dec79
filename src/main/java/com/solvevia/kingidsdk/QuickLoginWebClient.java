/*
 * Drives the quick-login WebView for KingIdQuickLoginActivity through the activity's static
 * forwarders. Each page start launches a TimeoutWatcher thread that marks the activity as loading.
 * onPageFinished clears that flag, reports 400 when the final URL lacks access_token, and
 * finishes. Redirect URLs go to handleTokenFromUrl, load errors report the WebView error code and
 * finish, and SSL errors go to the activity's certificate check.
 */
package com.solvevia.kingidsdk;

import sdk.core.util.Logger;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class QuickLoginWebClient extends WebViewClient {
    public final KingIdQuickLoginActivity activity;
    
    public QuickLoginWebClient(KingIdQuickLoginActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onPageStarted(WebView view, String uri, Bitmap favicon) {
        (new Thread(new TimeoutWatcher(this))).start();
        super.onPageStarted(view, uri, favicon);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The result of handleTokenFromUrl is ignored; the return value comes from the default
        // implementation.
        KingIdQuickLoginActivity.handleRedirectUrl(this.activity, url);
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }
 
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        
        Logger.log("onReceivedError: " + description + " failingUrl: " + failingUrl);
        KingIdQuickLoginActivity.dismissProgress(this.activity);
        KingIdQuickLoginActivity.getWebView(this.activity).setVisibility(View.GONE);
        KingIdQuickLoginActivity.getEmptyView(this.activity).setVisibility(View.GONE);
        KingIdQuickLoginActivity.getEmptyView(this.activity).setText(description);
        // The activity finishes before the callback is told. The exception code is the WebView's
        // own error code, which is one of the negative ERROR_* constants.
        this.activity.finish();
        
        if (this.activity.loginCallback != null) {
            KingIdException exception = new KingIdException(errorCode, description);
            this.activity.loginCallback.onFailed(exception);
        }

    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        KingIdQuickLoginActivity.handleSslError(this.activity, view, handler, error);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Clearing the flag here is what stops a pending TimeoutWatcher from firing.
        KingIdQuickLoginActivity.setLoading(this.activity, false);
        
        try {
            String accessToken = Uri.parse(url).getQueryParameter("access_token");
            
            Logger.log(KingIdQuickLoginActivity.getLogTag(), "stringData present: " + !TextUtils.isEmpty(accessToken));
            
            // A URL that carries a token reports nothing here; success is reported on the redirect
            // path through handleTokenFromUrl.
            if (TextUtils.isEmpty(accessToken) && this.activity.loginCallback != null) {
                this.activity.loginCallback.onFailed(new KingIdException(400, this.activity.getString(R.string.str_can_not_get_token)));
            }

            KingIdQuickLoginActivity.dismissProgress(this.activity);
            // Every finished page ends the flow, whether or not it carried a token.
            this.activity.finish();
            super.onPageFinished(view, url);
        } catch (Exception e) {
        }

    }
}
