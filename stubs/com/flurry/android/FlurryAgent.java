package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, which no registry serves. It sends nothing: it logs the
 * sessions and events it is given.
 */
public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started for " + context.getPackageName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session ended for " + context.getPackageName());
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }
}
