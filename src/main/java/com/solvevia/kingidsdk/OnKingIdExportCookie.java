/*
 * Receives the exported CookieSync on success, or a KingIdException on failure.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.CookieSync;

public interface OnKingIdExportCookie {
    public void onSuccess(CookieSync cookieSync);
    public void onFailed(KingIdException exception);
}
