/*
 * Robolectric tests that drive the SDK's controller through its sign-in screen and check what
 * reaches the recording callbacks and the stored token. Each test calls a controller method, takes
 * the opened KingIdAuthenActivity, and plays the service's side by feeding URLs, page errors or
 * certificate errors to the screen's WebView client. The answers come from the KingIdService stub,
 * whose static apps, tokens, codes and session carry over between calls in one test. Calls that go
 * off the main thread are waited on with await before their Recorder is read.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.UserInfo;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import kingid.stub.KingIdService;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSslErrorHandler;

import sdk.core.util.TrustManagerProvider;

/** Jobs 2 to 6, 12 and 13: the sign-in page, the profile, logging out, certificates and language. */
public class SignInTest extends KingIdTestBase {
    /**
     * Same form as the stub's production redirect, which adds "/?code=" or "/?error=" after the
     * host.
     */
    static final String REDIRECT = "https://auth.accounts-portal.example/";

    @Test
    public void signInOnThePageStoresTheTokenAndCallsSuccess() throws Exception {
        // The test starts with no stored token, so the later true can only come from this sign-in.
        assertFalse(controller.checkTokenOnLocal());
        AccessToken token = signIn();

        assertNotNull(token);
        assertEquals(token.getAccessToken(), AccessToken.getCurrentAccessToken(app).getAccessToken());
        assertTrue(controller.checkTokenOnLocal());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void noNetworkFailsWith503() {
        // With no active network the controller must fail before any screen opens.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.login();
        assertEquals(503, callback.failure.getErrorCode());
        // Cleared so the next assertion sees changePassword's own failure, not the one left by
        // login.
        callback.failure = null;
        controller.changePassword();
        assertEquals(503, callback.failure.getErrorCode());
        // Neither call started an activity, so the 503 came before the sign-in page was opened.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void pageErrorsFailTheSignIn() throws Exception {
        assertEquals(100, failureOnRedirect(null));
        assertEquals(401, failureOnRedirect(REDIRECT + "?error=access_denied"));
        // The stub's getToken finds no issued code named forged and answers invalid_grant, which
        // the SDK reports as 404.
        assertEquals(404, failureOnRedirect(REDIRECT + "?code=forged"));

        controller.login();
        WebView webView = openScreen().webView;
        // The WebView client hands the page's error code and description straight to the failure
        // callback, and no token is stored.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", pageUrl(webView));
        assertEquals(-2, callback.failure.getErrorCode());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", callback.failure.getMessage());
        assertNull(AccessToken.getCurrentAccessToken(app));
    }

    /** The error code of the sign-in that the page ends on that URL; null: the app's secret is wrong. */
    private int failureOnRedirect(String url) throws Exception {
        // The callback is shared, so the previous case's failure is cleared and the returned code
        // belongs to this sign-in.
        callback.failure = null;
        // The config keeps the secret across calls, so the right one is set back after the
        // wrong-secret case; the stub checks against the secret the app was registered with.
        controller.getConfig().setClientSecret(url == null ? "wrong-secret" : SECRET);
        controller.login();
        WebView webView = openScreen().webView;
        // For the null case the stub's page is completed with real credentials, so the failure can
        // only come from the secret.
        redirect(webView, url == null ? KingIdService.signIn(pageUrl(webView), "alice", "pa55word") : url);
        await(callback);
        return callback.failure.getErrorCode();
    }

    @Test
    public void backOnTheFirstPageCancelsUnlessExitIsDisabled() {
        controller.login();
        openScreen().onBackPressed();
        assertTrue(callback.cancelled);

        callback.cancelled = false;
        controller.setDisableExitLogin(true).login();
        KingIdAuthenActivity activity = openScreen();
        activity.onBackPressed();
        // With exit disabled, back neither cancels nor closes the screen.
        assertFalse(callback.cancelled || activity.isFinishing());
    }

    @Test
    public void changePasswordOpensTheSignInPageWithChangePass() {
        controller.changePassword();
        String url = pageUrl(openScreen().webView);
        // The stub's login URL begins with the host, path and client_id; change_pass is added
        // after the stub's hmac, so it ends the URL.
        assertTrue(url.startsWith("https://oauth.sso-service.example/sdk/login?client_id=" + CLIENT_ID));
        assertTrue(url.endsWith("&change_pass=1"));
    }

    @Test
    public void profileOfTheSignedInUser() throws Exception {
        signIn();
        Recorder profile = new Recorder();
        controller.getUserInfo(profile);
        await(profile);
        assertEquals("alice", ((UserInfo) profile.success).getUserName());
        assertEquals("Alice Nguyen", ((UserInfo) profile.success).getFullName());

        Recorder checked = new Recorder();
        controller.checkTokenOnServer(checked);
        await(checked);
        assertEquals("1001", ((UserInfo) checked.success).getUserId());
        assertEquals("0901234567", controller.getUserInfo().getUserInfo().getPhoneNumber());
    }

    @Test
    public void profileFailsWhenNotSignedInOrTheTokenIsRefused() throws Exception {
        Recorder checked = new Recorder(), profile = new Recorder(), refused = new Recorder();
        controller.checkTokenOnServer(checked);
        controller.getUserInfo(profile);
        // Both fail without await, so with no token the failures arrive before any call to the
        // service.
        assertEquals(404, checked.failure.getErrorCode());
        assertEquals(500, profile.failure.getErrorCode());

        // The stub has never issued "revoked", so its getUserInfo answers signal 0 with error_code
        // 401 and the message checked below.
        AccessToken.setAccessToken(app, AccessToken.convertToObj("{\"access_token\":\"revoked\"}"));
        controller.getUserInfo(refused);
        await(refused);
        assertEquals(401, refused.failure.getErrorCode());
        assertEquals("The access token is invalid or expired.", refused.failure.getMessage());
        // The controller keeps that refused answer, signal included.
        assertEquals(0, controller.getUserInfo().getSignal());
    }

    @Test
    public void logoutEndsTheSessionAndClearsTokenAndCookies() throws Exception {
        signIn();
        controller.logout();
        assertFalse(controller.checkTokenOnLocal());
        // The stub's page set sessionId and DI cookies on both of the host's domains; logout
        // removes them.
        assertNull(CookieManager.getInstance().getCookie(".accounts-portal.example"));
        Recorder nothingToEnd = new Recorder();
        // Logout already cleared the stub's session, so its logout returns an empty string, which
        // the SDK reports as 404.
        controller.logoutAsync(nothingToEnd);
        await(nothingToEnd);
        assertEquals(404, nothingToEnd.failure.getErrorCode());
    }

    @Test
    public void logoutAsyncEndsTheSession() throws Exception {
        signIn();
        Recorder loggedOut = new Recorder();
        controller.logoutAsync(loggedOut);
        await(loggedOut);
        // The stub's message differs, so this success text is supplied by the SDK after signal 1.
        assertEquals("Logout successfully.", loggedOut.success);
        assertFalse(controller.checkTokenOnLocal());
        assertNull(CookieManager.getInstance().getCookie(".sso-service.example"));
    }

    @Test
    public void languageAndDebugGoIntoTheSignInPage() {
        controller.setLanguageDisplay("vi").setDebug(true).login();
        Uri page = Uri.parse(pageUrl(openScreen().webView));
        // The stub adds lang only when a language is passed, and debug picks its dev host.
        assertEquals("vi", page.getQueryParameter("lang"));
        assertEquals("router.sso-dev.example", page.getHost());
        // Setting the display language also switches the app's locale, so framework strings
        // resolve in it.
        assertEquals("vi", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Hủy", host.getString(android.R.string.cancel));
    }

    @Test
    public void trustedCertificateProceeds() throws Exception {
        // The first issuer accepted by the SDK's own trust manager serves as a certificate it
        // trusts.
        X509Certificate trusted = ((X509TrustManager) TrustManagerProvider.getTrustManagers()[0]).getAcceptedIssuers()[0];
        controller.login();
        WebView webView = openScreen().webView;
        ShadowSslErrorHandler handler = sslError(webView, trusted, SslError.SSL_UNTRUSTED);
        assertTrue(handler.wasProceedCalled());
        // An untrusted-root error on a trusted certificate proceeds without showing a dialog.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // A host-name mismatch is refused even for that trusted certificate, and the dialog names
        // an invalid server.
        handler = sslError(webView, trusted, SslError.SSL_IDMISMATCH);
        assertFalse(handler.wasProceedCalled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Máy chủ không hợp lệ.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void untrustedCertificateShowsTheDialog() throws Exception {
        controller.login();
        WebView webView = openScreen().webView;
        ShadowSslErrorHandler handler = sslError(webView, untrusted(), SslError.SSL_UNTRUSTED);
        assertFalse(handler.wasProceedCalled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Giấy chứng nhận không đáng tin cậy.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the main looper lets whatever the button click queued finish before cancel is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(handler.wasCancelCalled());
    }

    static X509Certificate untrusted() throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(SignInTest.class.getResourceAsStream("/untrusted.pem"));
    }

    /** The WebView meets a certificate error of that kind and asks the screen's client. */
    static ShadowSslErrorHandler sslError(WebView webView, X509Certificate certificate, int primaryError) {
        // SslErrorHandler cannot be built directly, so Robolectric makes one whose shadow records
        // proceed and cancel.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // The error names the page the WebView is showing, as it would on a real load.
        SslError error = new SslError(primaryError, new SslCertificate(certificate), pageUrl(webView));
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, error);
        return shadowOf(handler);
    }
}
