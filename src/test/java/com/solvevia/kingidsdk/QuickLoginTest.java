/*
 * Drives the quick sign-in flow: listing the accounts used on the device, reopening a session for
 * a listed user, and the page client's timeout and certificate handling. Most tests sign alice in
 * and call getArrayAccount before quickLogin. They then open KingIdQuickLoginActivity from the
 * intent the host started and pass the page's redirect or page-finished events to its client.
 * Results land on the base class's shared Recorder.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.webkit.WebView;

import com.solvevia.kingidsdk.entities.AccessToken;

import kingid.stub.KingIdService;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSslErrorHandler;

import sdk.core.util.TrustManagerProvider;

/** Jobs 7, 8 and 12 on the quick sign-in page. */
public class QuickLoginTest extends KingIdTestBase {
    @Test
    public void accountsUsedOnThisDeviceAfterASignIn() throws Exception {
        signIn();
        JSONArray accounts = controller.getArrayAccount();
        assertEquals(1, accounts.length());
        assertEquals("alice", accounts.getJSONObject(0).getString("username"));
        assertEquals("1001", accounts.getJSONObject(0).getString("user_id"));
        // The account list is expected only after the static auth code is set.
        assertNotNull(KingIdController.authCode);
    }

    @Test
    public void accountsWithoutNetworkFailWith503() {
        // With no active network, the list is empty and the login callback gets 503.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(0, controller.getArrayAccount().length());
        assertEquals(503, callback.failure.getErrorCode());
    }

    @Test
    public void quickSignInStoresTheTokenAndCallsSuccess() throws Exception {
        String first = signIn().getAccessToken();
        controller.logout();
        // Clears the earlier result so anything recorded next comes from the quick sign-in.
        callback.success = null;
        controller.getArrayAccount();
        controller.quickLogin("1001", null);
        WebView webView = openQuickScreen().webView;
        String redirect = KingIdService.quickSignIn(pageUrl(webView));
        redirect(webView, redirect);
        // The test passes both the redirect and the page-finished event for the redirect URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, redirect);

        AccessToken token = (AccessToken) callback.success;
        // A fresh token, not the one from the first sign-in.
        assertNotEquals(first, token.getAccessToken());
        // The new token must also be the one stored in SharedPreferences.
        assertEquals(token.getAccessToken(), AccessToken.getCurrentAccessToken(app).getAccessToken());
        assertNull(callback.failure);
    }

    @Test
    public void quickSignInFailsWithoutCodeOrToken() throws Exception {
        // Before any sign-in, quickLogin fails at once and starts no screen.
        controller.quickLogin("1001", null);
        assertNotNull(callback.failure);
        assertNull(shadowOf(host).getNextStartedActivity());

        signIn();
        callback.success = null;
        controller.getArrayAccount();
        // The phone number belongs to no registered user; page-finished alone must give 400 and no
        // success.
        controller.quickLogin(null, "0900000000");
        WebView webView = openQuickScreen().webView;
        String redirect = KingIdService.quickSignIn(pageUrl(webView));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, redirect);
        assertEquals(400, callback.failure.getErrorCode());
        assertNull(callback.success);
    }

    @Test
    public void pageStillLoadingAfterTenSecondsFailsWith502() throws Exception {
        signIn();
        controller.getArrayAccount();
        controller.quickLogin("1001", null);
        KingIdQuickLoginActivity activity = openQuickScreen();
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, pageUrl(activity.webView), null);
        // Just over ten seconds with the page started but never finished; idling the main looper
        // runs the pending timeout.
        Thread.sleep(10500);
        ShadowLooper.idleMainLooper();
        assertEquals(502, callback.failure.getErrorCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void untrustedCertificateOrAnotherHostCancelsAndShowsTheDialog() throws Exception {
        signIn();
        controller.getArrayAccount();
        controller.quickLogin("1001", null);
        WebView webView = openQuickScreen().webView;
        // An untrusted certificate must be cancelled, never allowed to proceed, and a dialog
        // shown.
        ShadowSslErrorHandler handler = SignInTest.sslError(webView, SignInTest.untrusted(), SslError.SSL_UNTRUSTED);
        assertTrue(handler.wasCancelCalled());
        assertFalse(handler.wasProceedCalled());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A certificate the platform accepts as an issuer, so only the host mismatch must cause
        // the cancel.
        X509Certificate trusted = ((X509TrustManager) TrustManagerProvider.getTrustManagers()[0]).getAcceptedIssuers()[0];
        handler = SignInTest.sslError(webView, trusted, SslError.SSL_IDMISMATCH);
        assertTrue(handler.wasCancelCalled());
        assertFalse(handler.wasProceedCalled());
    }

    @Test
    public void quickScreenWithoutTheSdkSetUpFinishes() {
        KingIdController.instance = null;
        // Built without a controller instance, so the screen must finish itself.
        Intent intent = new Intent(app, KingIdQuickLoginActivity.class).putExtra("URI", "https://oauth.sso-service.example/");
        assertTrue(Robolectric.buildActivity(KingIdQuickLoginActivity.class, intent).setup().get().isFinishing());
    }

    KingIdQuickLoginActivity openQuickScreen() {
        return Robolectric.buildActivity(KingIdQuickLoginActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }
}
