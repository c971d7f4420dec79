/*
 * Generic result callback that receives a typed response on success or a KingIdException.
 */
package com.solvevia.kingidsdk;

public interface OnKingIdResponse<T> {
    public void onSuccess(T response);
    public void onFailed(KingIdException exception);
}
