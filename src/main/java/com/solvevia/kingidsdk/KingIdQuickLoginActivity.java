/*
 * Hosts a WebView that opens the URL passed in the "URI" intent extra and reports the outcome to
 * the login callback from KingIdController's shared config. onCreate binds the views and loads the
 * config, then opens the URL, configures the WebView with QuickLoginWebClient and shows a progress
 * dialog. A failure at any step reports a KingIdException code through onFailed and finishes the
 * activity. QuickLoginWebClient and the timeout classes reach this activity's fields and steps
 * through the static forwarders. Any access_token query parameter on a redirect is stored and
 * passed to onSuccess.
 */
package com.solvevia.kingidsdk;

import sdk.core.util.AppUtils;
import sdk.core.util.Logger;
import sdk.core.util.TrustManagerProvider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.solvevia.kingidsdk.entities.AccessToken;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class KingIdQuickLoginActivity extends Activity {
	public static final String LOG_TAG = KingIdAuthenActivity.class.getName();
	public TextView emptyView;
	public OnKingIdLoginCallback loginCallback;
	public WebView webView;
    public ProgressDialog progressDialog;
    /**
     * TimeoutWatcher sets this to true on its own thread when a page starts, and onPageFinished
     * clears it. The watcher reads it after its wait to decide whether the load timed out.
     */
    public boolean loading;
	/**
	 * Stays null when KingIdController has no shared instance or that instance has no config; in
	 * that case loadConfig finishes the activity.
	 */
	public KingIdController.Config config = null;

    /**
     * Static forwarders let QuickLoginWebClient, TimeoutWatcher and TimeoutRunnable read and drive
     * this activity's state.
     */
    public static boolean setLoading(KingIdQuickLoginActivity activity, boolean loading) {
        activity.loading = loading;
        return loading;
    }

    public static boolean isLoading(KingIdQuickLoginActivity activity) {
        return activity.loading;
    }

    public static void dismissProgress(KingIdQuickLoginActivity activity) {
        activity.dismissProgressDialog();
    }

    public static boolean handleRedirectUrl(KingIdQuickLoginActivity activity, String url) {
        return activity.handleTokenFromUrl(url);
    }

    public static WebView getWebView(KingIdQuickLoginActivity activity) {
        return activity.webView;
    }

    public static TextView getEmptyView(KingIdQuickLoginActivity activity) {
        return activity.emptyView;
    }

    public static void handleSslError(KingIdQuickLoginActivity activity, WebView view, SslErrorHandler handler, SslError error) {
        activity.showSslErrorDialog(view, handler, error);
    }

    public static String getLogTag() {
        return LOG_TAG;
    }
	
    public final void bindViews() {
        Logger.log(LOG_TAG, "" + this.getIntentUri());
        
		this.webView = this.findViewById(R.id.webview_login);
		this.emptyView = this.findViewById(R.id.textview_empty);
	}
	
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_viet_id_quick_login);
		
        bindViews();
        loadConfig();
        // loadConfig finishes the activity when there is no config, so return here before any URL
        // is loaded or any dialog is shown.
        if (isFinishing()) return;
		
        Intent intent = getIntent();
        
		// Only a non-null URI extra starts the flow. An extra that is present but empty returns
		// without calling the callback or finishing.
		if (intent.hasExtra("URI") && intent.getStringExtra("URI") != null) {
			String uri = intent.getStringExtra("URI");
			
            if (TextUtils.isEmpty(uri)) {
				return;
            }
			
			this.openUrl(uri);
            // openUrl finishes the activity when the network is down, so skip the WebView setup
            // and the dialog in that case.
            if (isFinishing()) return;
            setupWebView();
            showProgressDialog();
		} else if (loginCallback != null) {
            KingIdException exception = new KingIdException(400, this.getString(R.string.str_user_not_logged_in));
            loginCallback.onFailed(exception);
            dismissProgressDialog();
			this.finish();
		}
	}

	@Override
	public void finish() {
		super.finish();

		// Every close gets the SDK's slide animations, including closes from callbacks, timeouts
		// and error paths.
		overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_out);
	}
	
    public final void openUrl(String uri) {
        // When offline, fail with 503 and finish, but only if a callback is set.
        if (!AppUtils.isNetworkAvailable(this)) {
            if (loginCallback != null) {
                KingIdException exception = new KingIdException(503, this.getString(R.string.str_network_unavaiable));
                loginCallback.onFailed(exception);
                dismissProgressDialog();
                finish();
            }
        } else {
            webView.loadUrl(uri);
        }
    }	
	
    public final void dismissProgressDialog() {
        // dismiss on a null or detached dialog throws, and that exception is swallowed. The field
        // is cleared either way, so repeated calls only take the catch path.
        try {
            this.progressDialog.dismiss();
        } catch (Exception e) {

        }

        this.progressDialog = null;
    }
	
	public final String getIntentUri() {
        String uri = "";
        
		if (!TextUtils.isEmpty(this.getIntent().getStringExtra("URI"))) {
            return uri;
		}
		
        return uri;
	}
	
    public final void showProgressDialog() {
        try {
            this.progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            // Cancelling the dialog, for example with the back key, closes the activity; touching
            // outside the dialog does not cancel it.
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    KingIdQuickLoginActivity.this.finish();
                }
            });
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setMessage(this.getString(R.string.str_please_wait));
            this.progressDialog.show();
        } catch (Exception e) {

        }

    }
	
    /**
     * Reads the shared controller's config. If there is none, it reports 101 when a callback is
     * set and then finishes.
     */
    public final void loadConfig() {
        if (KingIdController.shared() != null) {
            config = KingIdController.shared().getConfig();
        }
        
        if (config == null) {
            dismissProgressDialog();
            if (loginCallback != null) {
                KingIdException exception = new KingIdException(101, this.getString(R.string.str_instance_null));
                loginCallback.onFailed(exception);
            }
            finish();
            return;
        }
		
        // Cached on the activity so the web client and the timeout classes can report through it.
        loginCallback = config.getLoginCallback();
    }
	
    public final void setupWebView() {
        configureWebView();
    }	
    
    @SuppressLint("SetJavaScriptEnabled")
    public final void configureWebView() {
        // Hides the empty-state view before the page is shown.
        this.emptyView.setVisibility(View.GONE);
        this.webView.getSettings().setAppCacheEnabled(true);
        this.webView.getSettings().setLoadsImagesAutomatically(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setUseWideViewPort(true);
        // Serves cached resources even when they are stale, and goes to the network only when
        // nothing is cached.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		
        // Per-WebView third-party cookie acceptance exists only from API 21. flush writes the
        // cookie store to persistent storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
            CookieManager.getInstance().acceptThirdPartyCookies(this.webView);
            CookieManager.getInstance().flush();
        }
		
        this.webView.setWebChromeClient(new WebChromeClient());
        // Routes page start, page finish, errors, SSL errors and redirects to QuickLoginWebClient,
        // which keeps a reference to this activity.
        this.webView.setWebViewClient(new QuickLoginWebClient(this));
    }	
	
    /**
     * Reads access_token from the URL's query; for example, a query of access_token=abc yields
     * "abc". That value is converted, saved under the application context and passed to onSuccess.
     * A missing or empty value reports 400 instead. Returns whether a token was found.
     */
    public final boolean handleTokenFromUrl(String url) {
        String oauthToken = Uri.parse(url).getQueryParameter("access_token");
        
        // Logs only whether a token is present, never the token itself.
        Logger.log(LOG_TAG, "stringData present: " + !TextUtils.isEmpty(oauthToken));

        if (!TextUtils.isEmpty(oauthToken)) {
            AccessToken accessToken = AccessToken.convertToObj(oauthToken);
            AccessToken.setAccessToken(this.getApplicationContext(), accessToken);
            if (this.loginCallback != null) this.loginCallback.onSuccess(accessToken);

            return true;
        } else {
            if (this.loginCallback != null) this.loginCallback.onFailed(new KingIdException(400, this.getString(R.string.str_can_not_get_token)));
            return false;
        }
    }	
	
    // Checks the server certificate against the SDK's trust managers, which settle an untrusted chain alone (a wrong host
    // name or any other reported error stands); on failure the page load is cancelled and the user is told why.
    public final void showSslErrorDialog(WebView view, final SslErrorHandler handler, SslError error) {
        try {
            for (TrustManager trustManager : TrustManagerProvider.getTrustManagers()) {
                if(trustManager instanceof X509TrustManager) {
                    X509TrustManager x509TrustManager = (X509TrustManager)trustManager;
                    // Turns the WebView certificate into a java.security certificate by reading
                    // its encoded bytes from the saved-state Bundle.
                    Bundle state = SslCertificate.saveState(error.getCertificate());
                    byte[] bytes = state.getByteArray("x509-certificate");
                    X509Certificate x509Certificate;

                    if(bytes == null) {
                        x509Certificate = null;
                    } else {
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                        Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(bytes));
                        x509Certificate = (X509Certificate)certificate;
                    }

                    // Only the leaf certificate is checked, with "ECDH_RSA" as the auth type. A
                    // trust manager that rejects it throws, and the catch block then cancels the
                    // load.
                    x509TrustManager.checkServerTrusted(new X509Certificate[]{x509Certificate}, "ECDH_RSA");
                }
            }
            // For example, an error that carries both SSL_UNTRUSTED and SSL_EXPIRED still throws
            // here at SSL_EXPIRED, even after the trust managers accept the chain.
            for (int other = 0; other < SslError.SSL_MAX_ERROR; other++) {
                if (other != SslError.SSL_UNTRUSTED && error.hasError(other)) throw new CertificateException("SSL error " + other);
            }

            Logger.log("Certificate from " + error.getUrl() + " is trusted.");
            handler.proceed();
        } catch (Exception e) {
            Logger.log("Failed to access " + error.getUrl() + ". Error: " + error.getPrimaryError());
            // The load is cancelled whatever the exception was, including a failure to parse the
            // certificate.
            handler.cancel();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            String message = "SSL Certificate error.";
            // The message depends only on the primary error; any other code keeps the generic
            // English text.
            switch(error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    message = "Giấy chứng nhận không hợp lệ.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "Giấy chứng nhận đã hết hạn.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "Máy chủ không hợp lệ.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = "Giấy chứng nhận không đáng tin cậy.";
            }

            alertDialogBuilder.setTitle("Error");
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setNegativeButton("Hủy bỏ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.create().show();
        }
    }

}
