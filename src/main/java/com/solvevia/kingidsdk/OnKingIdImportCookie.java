/*
 * Receives the Boolean outcome of a cookie import, or a KingIdException.
 */
package com.solvevia.kingidsdk;

public interface OnKingIdImportCookie {
    public void onSuccess(Boolean result);
    public void onFailed(KingIdException exception);
}
