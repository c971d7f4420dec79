/*
 * A runnable that exchanges an authorization code for an access token on behalf of
 * KingIdAuthenActivity. It reads the shared controller's config and calls the native getToken with
 * the config's client credentials and debug flag. It then parses the reply, and if the token text
 * is non-empty it saves the token under the config's context. The outcome reaches the UI thread
 * through TokenSuccessRunnable or TokenFailureRunnable, and both reach the activity and its
 * callback through this task.
 */
package com.solvevia.kingidsdk;

import android.text.TextUtils;

import com.solvevia.kingidsdk.entities.AccessToken;

public class TokenExchangeTask implements Runnable {
    public final String code;
    public final String redirectUri;
    public final KingIdAuthenActivity activity;
    
    public TokenExchangeTask(KingIdAuthenActivity activity, String code, String redirectUri) {
        this.activity = activity;
        this.code = code;
        this.redirectUri = redirectUri;
    }

    @Override
    public void run() {
        KingIdController.Config config = null;
        
        if (KingIdController.shared() != null) {
            config = KingIdController.shared().getConfig();
        }
        
        // With no config it closes the activity and reports 101; unlike the other outcomes, this
        // one is not posted with runOnUiThread.
        if (config == null) {
            KingIdAuthenActivity.dismissProgressFor(this.activity);
            this.activity.finish();
            if (this.activity.loginCallback != null) {
                KingIdException exception = new KingIdException(101, this.activity.getString(R.string.str_instance_null));
                this.activity.loginCallback.onFailed(exception);
            }
        } else {
            String response = KingIdAuthentication.getToken(config.getClientId(), config.getClientSecret(), this.code, this.redirectUri, config.isDebug());
                        
            AccessToken accessToken = AccessToken.convertToObj(response);
            
            // A null parse result and an empty token string both count as failure.
            if (accessToken != null && !TextUtils.isEmpty(accessToken.getAccessToken())) {
                AccessToken.setAccessToken(config.getContext(), accessToken);
                this.activity.runOnUiThread(new TokenSuccessRunnable(this, accessToken));
            } else {
                this.activity.runOnUiThread(new TokenFailureRunnable(this));
            }
        }
    }
}
