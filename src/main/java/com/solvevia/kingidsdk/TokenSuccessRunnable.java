/*
 * Posted to the UI thread once the token has been stored. It finishes the authentication activity,
 * passes the token to its callback, and then has the activity save the device session. With no
 * callback, no session is saved.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.AccessToken;

public class TokenSuccessRunnable implements Runnable {
    public final AccessToken token;
    public final TokenExchangeTask task;
    
    public TokenSuccessRunnable(TokenExchangeTask task, AccessToken token) {
        this.task = task;
        this.token = token;
    }

    @Override
    public void run() {
        this.task.activity.finish();
        OnKingIdLoginCallback callback = this.task.activity.loginCallback;
        if (callback != null) {
            callback.onSuccess(this.token);
            KingIdAuthenActivity.saveDeviceSessionFor(this.task.activity);
        }

    }
}
