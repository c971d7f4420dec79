/*
 * Posted to the UI thread when no usable token came back. It finishes the authentication activity,
 * then reports 404 (token invalid) to its callback if one is set.
 */
package com.solvevia.kingidsdk;

public class TokenFailureRunnable implements Runnable {
    public final TokenExchangeTask task;

    public TokenFailureRunnable(TokenExchangeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.activity.finish();
        if (this.task.activity.loginCallback != null) {
            KingIdException exception = new KingIdException(404, this.task.activity.getString(R.string.str_token_invalid));
            this.task.activity.loginCallback.onFailed(exception);
        }

    }
}
