/*
 * Sends screen views to Flurry through FlurryAgent.logEvent, naming each event after the screen
 * passed in. The second overload also attaches the unlocked segment count and the personal best as
 * event parameters.
 */
package com.britevo.stayinline;

import android.app.Application;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the screens the user sees as analytics events named after the screen.
 */
public class CrimsonApplication extends Application {

    public void sendScreenView(String screenName) {
        FlurryAgent.logEvent(screenName, new HashMap<String, String>());
    }

    public void sendScreenView(String screenName, int unlockedSegments, int personalBest) {
        Map<String, String> parameters = new HashMap<String, String>();
        // String concatenation turns each int into its decimal text, since the parameter map holds
        // strings only.
        parameters.put("unlocked_segments", "" + unlockedSegments);
        parameters.put("personal_best", "" + personalBest);
        FlurryAgent.logEvent(screenName, parameters);
    }
}
