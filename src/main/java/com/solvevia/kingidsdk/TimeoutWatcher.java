/*
 * A background runnable started for each page load. It sets the activity's loading flag, sleeps,
 * and posts a TimeoutRunnable to the UI thread if the flag is still set.
 */
package com.solvevia.kingidsdk;

public class TimeoutWatcher implements Runnable {
    public final QuickLoginWebClient client;
    
    public TimeoutWatcher(QuickLoginWebClient client) {
        this.client = client;
    }

    // Fails the login if the page is still loading after ten seconds.
    @Override
    public void run() {
        KingIdQuickLoginActivity.setLoading(this.client.activity, true);
        
        try {
            Thread.sleep(10000L);
        } catch (InterruptedException e) {
        }
        
        if (KingIdQuickLoginActivity.isLoading(this.client.activity)) {
            this.client.activity.runOnUiThread(new TimeoutRunnable(this));
        }
    }
}
