/*
 * Checks the controller's cookie export, import and cross-app sync under Robolectric. Export must
 * return the accounts-domain cookies encrypted with the device key, and import must restore them
 * after they are cleared. When the sign-in screen is paused and stopped, the SSO cookies must go
 * into the app's own provider row, and sync must adopt a family app's newer row. A nested provider
 * plays the other app, and its single row is set through static fields before each sync. The error
 * cases pin the codes the callbacks report.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.CookieManager;

import com.solvevia.kingidsdk.entities.CookieSync;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

import sdk.core.util.AppUtils;
import sdk.core.util.CookieCrypto;

/** Jobs 9 to 11: the sign-in cookies, exported, imported and synced between the apps of one family. */
public class CookieSyncTest extends KingIdTestBase {
    /**
     * The cookie domain whose contents export and import must carry.
     */
    static final String ACCOUNTS = ".accounts-portal.example";

    @Test
    public void exportGivesTheCookiesEncrypted() throws Exception {
        signIn();
        Recorder exported = new Recorder();
        controller.setOnExportCookie(exported).exportCookie();
        String text = ((CookieSync) exported.success).getCookie();
        // Plain cookie names must not show in the exported text.
        assertFalse(text.contains("sessionId"));
        // Decrypting with the device key must give back exactly what CookieManager holds for the
        // domain.
        assertEquals(CookieManager.getInstance().getCookie(ACCOUNTS), CookieCrypto.decrypt(deviceKey(), text));
    }

    @Test
    public void importSetsTheExportedCookiesBack() throws Exception {
        signIn();
        Recorder exported = new Recorder(), imported = new Recorder();
        controller.setOnExportCookie(exported).exportCookie();
        String cookies = CookieManager.getInstance().getCookie(ACCOUNTS);
        // After this, only the import can put cookies back.
        controller.clearCookies(app);

        controller.setOnImportCookie(imported).importCookie((CookieSync) exported.success);
        assertEquals(true, imported.success);
        // getCookie joins pairs with "; ", so each name=value pair is checked on its own and order
        // does not matter.
        for (String cookie : cookies.split("; ")) {
            assertTrue(CookieManager.getInstance().getCookie(ACCOUNTS).contains(cookie));
        }
    }

    @Test
    public void exportAndImportErrors() throws Exception {
        Recorder exported = new Recorder();
        // There is no signIn here, so there are no cookies to export, and the test expects 104.
        controller.setOnExportCookie(exported).exportCookie();
        assertEquals(104, exported.failure.getErrorCode());

        // A null import is expected to fail with 105.
        assertEquals(105, importFailure(null));
        // The text carries a DI that is not this device's key; the test expects 104 when a
        // sessionId is present and 103 without one.
        assertEquals(104, importFailure(new CookieSync(CookieCrypto.encrypt(deviceKey(), "DI=other-device; sessionId=s1"))));
        assertEquals(103, importFailure(new CookieSync(CookieCrypto.encrypt(deviceKey(), "DI=other-device"))));
        // Text encrypted under another key is expected to give 104.
        assertEquals(104, importFailure(new CookieSync(CookieCrypto.encrypt("another-key", "DI=" + deviceKey()))));
        // None of the failed imports may leave cookies behind.
        assertNull(CookieManager.getInstance().getCookie(ACCOUNTS));
    }

    private int importFailure(CookieSync cookieSync) {
        Recorder imported = new Recorder();
        controller.setOnImportCookie(imported).importCookie(cookieSync);
        return imported.failure.getErrorCode();
    }

    @Test
    public void leavingTheScreenStoresTheCookiesAndSyncTakesTheNewest() throws Exception {
        signIn();
        String sso = CookieManager.getInstance().getCookie(".sso-service.example");
        // Pausing then stopping the screen is the step the test expects to write the provider row.
        screen.pause().stop();
        assertEquals(sso, CookieCrypto.decrypt(deviceKey(), ownRow()));

        // The row carries a newer session and the right DI, encrypted with this device's key.
        FamilyAppProvider.value = CookieCrypto.encrypt(deviceKey(), "sessionId=newer;DI=" + deviceKey());
        // One minute ahead, so the family row is newer than the app's own row.
        FamilyAppProvider.createAt = System.currentTimeMillis() + 60000;
        Recorder synced = sync();
        assertEquals(true, synced.success);
        // Sync must copy the family row's ciphertext unchanged into the app's own row.
        assertEquals(FamilyAppProvider.value, ownRow());
        assertTrue(CookieManager.getInstance().getCookie(ACCOUNTS).contains("sessionId=newer"));
    }

    @Test
    public void syncErrors() throws Exception {
        // An empty package list is expected to give 106.
        controller.setListPackageProvider(new ArrayList<>());
        Recorder nothing = new Recorder();
        controller.setOnKingIdSyncCookieCallback(nothing).syncCookie();
        assertEquals(106, nothing.failure.getErrorCode());

        // A value that cannot be decrypted is expected to give 107.
        FamilyAppProvider.value = "not encrypted";
        FamilyAppProvider.createAt = System.currentTimeMillis();
        assertEquals(107, sync().failure.getErrorCode());
    }

    private Recorder sync() {
        // Registers the fake provider under the package name plus ".CookieSyncContentProvider",
        // the same authority pattern ownRow uses for this app.
        Robolectric.setupContentProvider(FamilyAppProvider.class, "com.family.other.CookieSyncContentProvider");
        Recorder synced = new Recorder();
        controller.setListPackageProvider(new ArrayList<>(Collections.singletonList("com.family.other")))
                .setOnKingIdSyncCookieCallback(synced).syncCookie();
        return synced;
    }

    private String ownRow() {
        return controller.queryCookieSync("content://" + app.getPackageName() + ".CookieSyncContentProvider/cookie_sync").getCookie();
    }

    private String deviceKey() {
        // The key depends only on ANDROID_ID here, so passing null for the package list works.
        return AppUtils.getDeviceId(null, app);
    }

    /** The provider of another app of the family, holding one row. */
    public static class FamilyAppProvider extends ContentProvider {
        /**
         * Static because Robolectric constructs the provider itself; each test sets both fields
         * before syncing.
         */
        static String value;
        static long createAt;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"id", "value", "create_at"});
            // Every query returns this single row, whatever the selection.
            cursor.addRow(new Object[]{1, value, createAt});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
