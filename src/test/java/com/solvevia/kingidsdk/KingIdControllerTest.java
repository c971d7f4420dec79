/*
 * Checks that initialized registers a controller as the shared instance, that each fluent setter
 * lands in its Config, and that an empty client id or secret is refused. The base class has
 * already initialized the controller with the test id, secret and callback, so the first test adds
 * only the optional settings.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ActivityInfo;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/** Job 1: setting the SDK up. */
public class KingIdControllerTest extends KingIdTestBase {
    @Test
    public void initializedGivesSharedTheConfigThatWasSet() {
        ArrayList<String> family = new ArrayList<>(Collections.singletonList("com.family.other"));
        // Each setter returns the controller, which lets them chain.
        controller.setDebug(true).setLanguageDisplay("vi").setDisableAuthViaPhone(true).setDisableExitLogin(true)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).setListPackageProvider(family);

        assertSame(controller, KingIdController.shared());
        KingIdController.Config config = KingIdController.shared().getConfig();
        assertEquals(CLIENT_ID, config.getClientId());
        assertEquals(SECRET, config.getClientSecret());
        assertSame(callback, config.getLoginCallback());
        assertTrue(config.isDebug() && config.isDisableAuthViaPhone() && config.isDisableExitLogin());
        assertEquals("vi", config.getLanguage());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, config.getOrientation());
        // The test expects the very list it passed, not a copy.
        assertSame(family, config.getPackageProviders());
    }

    @Test
    public void emptyClientIdOrSecretThrowsWithTheStringsText() {
        // Drops the controller made by the base class so each call to initialized starts with no
        // shared instance.
        KingIdController.instance = null;
        try {
            KingIdController.initialized(app, "", SECRET);
            fail();
        } catch (NullPointerException e) {
            assertEquals(app.getString(R.string.str_error_clientid_empty), e.getMessage());
        }
        try {
            KingIdController.initialized(app, CLIENT_ID, "");
            fail();
        } catch (NullPointerException e) {
            assertEquals(app.getString(R.string.str_error_clientsecret_empty), e.getMessage());
        }
    }
}
