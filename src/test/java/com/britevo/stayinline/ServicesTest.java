/*
 * Robolectric tests of the services around play: the soundtrack's lifecycle and sound setting, the
 * interstitial gate, the back key, the banners, the rate-me dialog, and the analytics and
 * crash-report logs. times() writes the install time and last ad time that the gates read at
 * start. Ad openings are observed through the saved last_interstitial_time, and log lines are
 * matched by tag and message prefix.
 */
package com.britevo.stayinline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.ads.InterstitialAd;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static final long MINUTE = 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Sets the install time and the last opened ad, each that many minutes ago. */
    private void times(long sinceInstall, long sinceAd) {
        long now = System.currentTimeMillis();
        prefs("time").edit().putLong("install", now - sinceInstall).commit();
        prefs("last_interstitial").edit().putLong("last_interstitial_time", now - sinceAd).commit();
    }

    private boolean adOpenedSince(long time) {
        // An ad counts as opened when the saved time is at least the given time; the default 0
        // means none yet.
        return prefs("last_interstitial").getLong("last_interstitial_time", 0) >= time;
    }

    private static void loadNextAd(MainActivity activity) {
        // Rendering the game starts loading the next interstitial, which completes once the looper
        // runs.
        GameDriver.draw(GameDriver.content(activity));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void soundsFollowTheActivityAndComeBackAfterRelease() {
        GameDriver.start();
        MediaPlayer soundtrack = GameDriver.soundtrack();
        assertTrue(soundtrack.isPlaying());
        // Pausing the activity stops the soundtrack and resuming restarts it.
        GameDriver.controller.pause();
        assertFalse(soundtrack.isPlaying());
        GameDriver.controller.resume();
        assertTrue(soundtrack.isPlaying());

        // Destroying the activity releases the player; a new activity creates a fresh one and
        // effects play again.
        GameDriver.controller.pause().stop().destroy();
        assertNull(GameDriver.soundtrack());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(GameDriver.soundtrack().isPlaying());
        CrimsonSounds.play(R.raw.touch);
        assertTrue(GameDriver.played(R.raw.touch));
    }

    @Test
    public void soundSwitchedOffStaysOffAtTheNextStart() {
        // With sound off before start, no soundtrack is created and effects are not played.
        prefs("settings").edit().putBoolean("sound", false).commit();
        GameDriver.start();
        assertNull(GameDriver.soundtrack());
        CrimsonSounds.play(R.raw.touch);
        assertFalse(GameDriver.played(R.raw.touch));
    }

    @Test
    public void anInterstitialPreloadedAtStartShowsAfterTheSplashAndIsReloadedOnRender() {
        // Installed 8 minutes ago with the last ad an hour ago: the gate is open, and the
        // interstitial preloaded at start opens after the splash.
        times(8 * MINUTE, 60 * MINUTE);
        long start = System.currentTimeMillis();
        MainActivity activity = GameDriver.start();
        assertTrue(adOpenedSince(start));

        InterstitialAd interstitial = (InterstitialAd) GameDriver.get(MainActivity.class, activity, "interstitial");
        // The shown ad is used up; the next one loads only when the game renders.
        assertFalse(interstitial.isLoaded());
        loadNextAd(activity);
        assertTrue(interstitial.isLoaded());
    }

    @Test
    public void theAdGateWaitsForTheGracePeriodAndEachInterval() {
        // 6 minutes after install is still inside the grace period, so no ad opens at start.
        times(6 * MINUTE, 60 * MINUTE);
        long start = System.currentTimeMillis();
        MainActivity activity = GameDriver.start();
        assertFalse(adOpenedSince(start));

        // With 8 minutes since install and 4 since the last ad, a game pause opens no ad, but
        // pausing and resuming the activity does.
        times(8 * MINUTE, 4 * MINUTE);
        activity.onGamePaused();
        assertFalse(adOpenedSince(start));
        GameDriver.controller.pause().resume();
        assertTrue(adOpenedSince(start));
    }

    @Test
    public void theBackKeyFinishesAndShowsAnAdWheneverTheGracePeriodIsOver() {
        // The last ad only 10 s ago does not hold back the back key, which needs just the grace
        // period over.
        times(8 * MINUTE, 10 * 1000);
        long start = System.currentTimeMillis();
        MainActivity activity = GameDriver.start();
        assertFalse(adOpenedSince(start));

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertTrue(adOpenedSince(start));
    }

    @Test
    public void bannersLoadHiddenAndShowOnGameOverOrWhilePaused() throws Exception {
        MainActivity activity = GameDriver.start();
        // Both banners are requested at start.
        assertTrue(logged("AdView", "banner " + R.id.adViewStatic + " requested"));
        assertTrue(logged("AdView", "banner " + R.id.adViewFloating + " requested"));
        View floating = activity.findViewById(R.id.adViewFloating);
        assertEquals(View.GONE, activity.findViewById(R.id.adViewStatic).getVisibility());
        assertEquals(View.INVISIBLE, floating.getVisibility());

        activity.onGamePaused();
        assertEquals(View.VISIBLE, floating.getVisibility());
        activity.onGameResumed();
        assertEquals(View.INVISIBLE, floating.getVisibility());
        // The static banner shows once the looper has carried out the switch to the scores.
        activity.onGameOver();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewStatic).getVisibility());
    }

    @Test
    public void theRateMeDialogComesAfterAnHourUntilRated() {
        // 61 minutes after install and 2.5 minutes after an ad, the dialog shows at start.
        times(61 * MINUTE, 150 * 1000);
        MainActivity activity = GameDriver.start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The positive button records the dismissal and opens this app's market page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs("rate_me_notice").getBoolean("dismissed", false));
        assertEquals("market://details?id=com.britevo.stayinline",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void theRateMeDialogWaitsAnHourAfterInstallAndTwoMinutesAfterAnAd() {
        // 59 minutes since install is too early, and then one minute since an ad is too soon, so
        // neither start shows the dialog.
        times(59 * MINUTE, 150 * 1000);
        GameDriver.start();
        times(61 * MINUTE, 60 * 1000);
        GameDriver.start();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theRateMeDialogWaitsTenMinutesAfterLaterAndStopsAfterNo() {
        times(61 * MINUTE, 150 * 1000);
        MainActivity activity = GameDriver.start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button leaves the dialog undismissed, yet a new game straight away shows no
        // second dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs("rate_me_notice").getBoolean("dismissed", false));

        activity.onNewGame();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Moving lastCheckTime back 11 minutes passes the ten-minute wait, so the next new game
        // shows the dialog again.
        GameDriver.setStatic(MainActivity.class, "lastCheckTime", System.currentTimeMillis() - 11 * MINUTE);
        activity.onNewGame();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button marks the dialog dismissed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs("rate_me_notice").getBoolean("dismissed", false));
    }

    @Test
    public void analyticsAndCrashReportsFollowTheActivity() throws Exception {
        MainActivity activity = GameDriver.start();
        assertTrue(logged("BugSenseHandler", "session started"));
        // Only the prefix is matched, so the bitmap value after "=" is not checked.
        assertTrue(logged("BugSenseHandler", "extra data last_loaded_segment_bitmap="));
        assertTrue(logged("BugSenseHandler", "extra data unlocked_segments_count=0"));
        assertTrue(logged("FlurryAgent", "session started"));
        assertTrue(logged("FlurryAgent", "event main_activity"));

        // The scores screen loads the same model again before the new game reports it.
        prefs("shared").edit().putInt("best_score", 7).commit();
        activity.onGameOver();
        ShadowLooper.idleMainLooper();
        activity.onNewGame();
        // The parameters come from sendScreenView: the ten default segments and the best score of
        // 7 saved before game over.
        assertTrue(logged("FlurryAgent", "event new_game {unlocked_segments=10, personal_best=7}"));
        GameDriver.controller.pause().stop();
        assertTrue(logged("FlurryAgent", "session ended"));
    }

    /**
     * True when any log entry under the tag starts with the text.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(text)) {
                return true;
            }
        }
        return false;
    }
}
