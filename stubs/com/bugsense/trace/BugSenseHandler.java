package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the BugSense crash reporting SDK, which no registry serves. It keeps nothing and
 * sends nothing: it logs the session start and each extra datum it is given.
 */
public class BugSenseHandler {

    private static final String TAG = "BugSenseHandler";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started for " + context.getPackageName());
    }

    public static void addCrashExtraData(String key, String value) {
        Log.i(TAG, "extra data " + key + "=" + value);
    }
}
