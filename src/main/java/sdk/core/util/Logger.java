/*
 * Writes debug-level messages to the Android log, under the fixed tag or under a tag the caller
 * passes.
 */
package sdk.core.util;

import android.util.Log;

public class Logger {
    public static final String TAG = "KingIdSDK";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWithTag(String tag, String message) {
        Log.d(tag, message);
    }
}
