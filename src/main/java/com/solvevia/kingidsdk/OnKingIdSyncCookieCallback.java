/*
 * Receives the Boolean outcome of a cookie sync, or a KingIdException.
 */
package com.solvevia.kingidsdk;

public interface OnKingIdSyncCookieCallback {
    public void onSuccess(Boolean result);
    public void onFailed(KingIdException exception);
}
