/*
 * Runs on the UI thread after a load times out. It reports 502 with the time-out text from the
 * config's context, then dismisses the dialog and finishes the activity.
 */
package com.solvevia.kingidsdk;

public class TimeoutRunnable implements Runnable {
    public final TimeoutWatcher watcher;
    
    public TimeoutRunnable(TimeoutWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void run() {
        this.watcher.client.activity.loginCallback.onFailed(new KingIdException(502, this.watcher.client.activity.config.getContext().getString(R.string.str_time_out)));
        KingIdQuickLoginActivity.dismissProgress(this.watcher.client.activity);
        this.watcher.client.activity.finish();
    }
}
