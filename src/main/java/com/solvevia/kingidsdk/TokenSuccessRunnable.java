package com.solvevia.kingidsdk;

import androidx.appcompat.app.AppCompatActivity;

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
        ((AppCompatActivity)this.task.activity).finish();
        OnKingIdLoginCallback callback = this.task.activity.loginCallback;
        if (callback != null) {
            callback.onSuccess(this.token);
            KingIdAuthenActivity.saveDeviceSessionFor(this.task.activity);
        }

    }
}
