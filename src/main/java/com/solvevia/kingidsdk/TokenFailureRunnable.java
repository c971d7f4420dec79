package com.solvevia.kingidsdk;

import androidx.appcompat.app.AppCompatActivity;

public class TokenFailureRunnable implements Runnable {
    public final TokenExchangeTask task;

    public TokenFailureRunnable(TokenExchangeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ((AppCompatActivity)this.task.activity).finish();
        if (this.task.activity.loginCallback != null) {
            KingIdException exception = new KingIdException(404, ((AppCompatActivity)this.task.activity).getString(R.string.str_token_invalid));
            this.task.activity.loginCallback.onFailed(exception);
        }

    }
}
