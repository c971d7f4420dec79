/*
 * Receives the login's AccessToken, a KingIdException on failure, or an onCancel notice.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.AccessToken;

public interface OnKingIdLoginCallback {
    public void onSuccess(AccessToken accessToken);
    public void onFailed(KingIdException exception);
    public void onCancel();
}
