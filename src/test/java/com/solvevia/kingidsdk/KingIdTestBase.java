/*
 * Sets up each test's device, service accounts and controller, and gives subclasses the steps a
 * WebView host would take. Before every test it fixes ANDROID_ID, wipes cookies and service state,
 * and clears the controller's static instance and auth code. It then initializes a fresh
 * controller on a host activity, with one Recorder as login callback. Helpers open the screen the
 * controller last started, feed redirects to its client, sign alice in and poll for results.
 */
package com.solvevia.kingidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.CookieSync;

import kingid.stub.KingIdService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The host's part: a device, an app registered with the stand-in service, and the WebView's steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class KingIdTestBase {
    /**
     * This pair is both registered with the service and passed to initialized, so the two must
     * stay equal.
     */
    static final String CLIENT_ID = "family-app", SECRET = "app-secret";

    Application app;
    /** The app's screen that starts the SDK. */
    Activity host;
    KingIdController controller;
    Recorder callback = new Recorder();
    ActivityController<KingIdAuthenActivity> screen;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID keeps the device key derived from it the same in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        CookieManager.getInstance().removeAllCookies(null);
        KingIdService.reset();
        KingIdService.registerApp(CLIENT_ID, SECRET);
        KingIdService.registerUser("1001", "alice", "pa55word", "Alice Nguyen", "0901234567");
        // Clears static state so nothing set by an earlier test is seen.
        KingIdController.instance = null;
        KingIdController.authCode = null;
        host = Robolectric.buildActivity(Activity.class).setup().get();
        controller = KingIdController.initialized(host, CLIENT_ID, SECRET).setOnKingIdLoginCallback(callback);
    }

    /** Starts the screen that the SDK asked for. */
    KingIdAuthenActivity openScreen() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        // setup runs create, start and resume; the controller is kept so tests can drive later
        // lifecycle steps.
        screen = Robolectric.buildActivity(KingIdAuthenActivity.class, intent).setup();
        return screen.get();
    }

    static String pageUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The page redirects: the WebView asks its client. */
    static boolean redirect(WebView webView, String url) {
        // Returns the client's own decision for the URL.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Signs alice in on the web page: job 2 from its start. */
    AccessToken signIn() throws InterruptedException {
        controller.login();
        KingIdAuthenActivity activity = openScreen();
        redirect(activity.webView, KingIdService.signIn(pageUrl(activity.webView), "alice", "pa55word"));
        await(callback);
        // Null when sign-in failed or the wait ran out.
        return (AccessToken) callback.success;
    }

    /** Waits for a callback that the SDK's threads give, running what they post to the main thread. */
    static void await(Recorder recorder) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep, about five seconds, and then returns even if
        // nothing arrived.
        for (int i = 0; i < 500 && !recorder.done(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last idle runs work posted just as the callback fired.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Implements every callback interface so one object captures any outcome; the raw
     * OnKingIdResponse makes its onSuccess take Object.
     */
    @SuppressWarnings("rawtypes")
    static class Recorder implements OnKingIdLoginCallback, OnKingIdResponse, OnKingIdExportCookie,
            OnKingIdImportCookie, OnKingIdSyncCookieCallback {
        /**
         * Volatile because callbacks may arrive on SDK threads while the test thread polls.
         */
        volatile Object success;
        volatile KingIdException failure;
        volatile boolean cancelled;

        public void onSuccess(AccessToken accessToken) {
            success = accessToken;
        }

        public void onSuccess(Object response) {
            success = response;
        }

        public void onSuccess(CookieSync cookieSync) {
            success = cookieSync;
        }

        public void onSuccess(Boolean result) {
            success = result;
        }

        public void onFailed(KingIdException exception) {
            failure = exception;
        }

        public void onCancel() {
            cancelled = true;
        }

        /**
         * True once any outcome is recorded; tests that reuse the Recorder reset success first.
         */
        boolean done() {
            return success != null || failure != null || cancelled;
        }
    }
}
