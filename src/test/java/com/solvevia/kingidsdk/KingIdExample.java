/*
 * Walks one sign-in from end to end as an app would. It registers an app and a user with
 * KingIdService, initializes the SDK and calls login. It then drives the sign-in screen's WebView
 * through the redirect and requests the profile. The callbacks count down latches: the sign-in
 * wait keeps idling the main looper until one fires, while the profile wait blocks in await.
 */
package com.solvevia.kingidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.webkit.WebView;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.UserInfo;

import java.util.concurrent.CountDownLatch;

import kingid.stub.KingIdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SDK from an app's side, run by {@code mvn -q test -Dtest=KingIdExample}: sign in on the web page
 * (the stand-in service in stubs/ plays the page, this example the WebView), then read the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class KingIdExample {
    @Test
    public void signInAndReadTheProfile() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // A fixed ANDROID_ID gives the device a defined id under Robolectric.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c8e1a90b3d476");
        // This pair must match the id and secret passed to initialized below.
        KingIdService.registerApp("example-app", "example-secret");
        KingIdService.registerUser("2001", "bob", "correct horse", "Bob Tran", "0912345678");

        // Every callback path counts down, so a failure or cancel also ends the wait.
        CountDownLatch signedIn = new CountDownLatch(1);
        KingIdController sdk = KingIdController.initialized(app, "example-app", "example-secret")
                .setOnKingIdLoginCallback(new OnKingIdLoginCallback() {
                    public void onSuccess(AccessToken accessToken) {
                        System.out.println("Signed in, token: " + accessToken.getAccessToken());
                        signedIn.countDown();
                    }

                    public void onFailed(KingIdException exception) {
                        System.out.println("Sign-in failed: " + exception.getErrorCode() + " " + exception.getMessage());
                        signedIn.countDown();
                    }

                    public void onCancel() {
                        signedIn.countDown();
                    }
                });
        // Starts the sign-in screen; the next step takes the intent this call started.
        sdk.login();

        // The WebView's part: the page the SDK opened, the user signs in, the page redirects.
        KingIdAuthenActivity screen = Robolectric.buildActivity(KingIdAuthenActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        WebView webView = screen.webView;
        // Signs bob in on the page the screen loaded and returns the URL the page would redirect
        // to.
        String redirect = KingIdService.signIn(shadowOf(webView).getLastLoadedUrl(), "bob", "correct horse");
        // Handing the redirect to the client is how the screen learns the result.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        // With no cap on tries, this loop runs until one of the three callbacks fires.
        while (signedIn.getCount() > 0) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        CountDownLatch profileRead = new CountDownLatch(1);
        sdk.getUserInfo(new OnKingIdResponse<UserInfo>() {
            public void onSuccess(UserInfo user) {
                System.out.println("User: " + user.getUserName() + " (" + user.getFullName() + ")");
                profileRead.countDown();
            }

            public void onFailed(KingIdException exception) {
                System.out.println("Profile failed: " + exception.getErrorCode() + " " + exception.getMessage());
                profileRead.countDown();
            }
        });
        profileRead.await();
    }
}
