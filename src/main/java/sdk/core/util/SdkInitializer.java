package sdk.core.util;

import android.app.Activity;

/** Made by the sign-in screen when it is created. */
public class SdkInitializer {
    public final Activity activity;

    public SdkInitializer(Activity activity) {
        this.activity = activity;
    }
}
