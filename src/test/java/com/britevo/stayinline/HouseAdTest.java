/*
 * Robolectric tests of FTL2AdActivity's full-screen house ad. Pixels drawn from the view check the
 * dark top strip and that the ad reaches the bottom. A tap in the top strip finishes the activity
 * and clears the view's background. A tap lower starts a view intent for the store listing, taking
 * the market URI when something resolves it and the web listing otherwise. handles() makes the
 * package manager report an activity for a given URI.
 */
package com.britevo.stayinline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HouseAdTest {

    /**
     * The listing path shared by the market URI and the web URI.
     */
    private static final String LISTING = "details?id=com.britevo.geometryrace";

    private View adView(FTL2AdActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Registers an activity that resolves ACTION_VIEW for this URI, so with checkActivities on,
     * starting that intent succeeds and resolution queries find it.
     */
    private static void handles(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void theAdFillsTheHeightAndTheTopStripClosesIt() {
        FTL2AdActivity activity = Robolectric.buildActivity(FTL2AdActivity.class).setup().get();
        FTL2AdView view = (FTL2AdView) adView(activity);
        assertTrue(view.getHeight() > 0);
        Bitmap screen = GameDriver.draw(view);
        // One row below the top lies in the dark strip; the last row carries the ad's colour,
        // showing the ad fills the height.
        assertEquals(0xFF333333, screen.getPixel(view.getWidth() / 2, 1));
        assertEquals(0xFFE54072, screen.getPixel(view.getWidth() / 2, view.getHeight() - 1));

        // A y at 10 % of the height falls inside the top strip.
        GameDriver.touch(view, MotionEvent.ACTION_DOWN, 10, view.getHeight() * 0.1f);
        assertTrue(activity.isFinishing());
        assertNull(GameDriver.get(FTL2AdView.class, view, "background"));
    }

    @Test
    public void aTapBelowOpensTheMarketOrElseTheWebListing() {
        // With checkActivities on, starting an intent that nothing resolves fails, as on a device
        // without a store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handles("https://play.google.com/store/apps/" + LISTING);
        FTL2AdActivity activity = Robolectric.buildActivity(FTL2AdActivity.class).setup().get();
        View view = adView(activity);
        // Only the web listing resolves at this point, so the tap opens it.
        GameDriver.touch(view, MotionEvent.ACTION_DOWN, 10, view.getHeight() * 0.5f);
        assertEquals("https://play.google.com/store/apps/" + LISTING,
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // Once the market URI also resolves, the same tap picks it over the web listing.
        handles("market://" + LISTING);
        GameDriver.touch(view, MotionEvent.ACTION_DOWN, 10, view.getHeight() * 0.5f);
        assertEquals("market://" + LISTING, shadowOf(activity).getNextStartedActivity().getData().toString());
        // Opening a listing leaves the ad activity running.
        assertFalse(activity.isFinishing());
    }
}
