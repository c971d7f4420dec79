package sdk.core.util;

import android.app.Activity;
import android.webkit.WebView;

/** The object that the sign-in page's scripts reach as "KingBridgeHandler". */
public class JsBridge {
    public final WebView webView;
    public final Activity activity;

    public JsBridge(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }
}
