/*
 * Robolectric tests of the scores screen, progress and unlocks, saved segment lists and
 * tombstones. The tests write preferences first and then start the app or build a GameModel that
 * reads them. The "shared" file holds progress and best_score, and "unlocked_segments2" holds
 * comma-separated offsets from segment_000 whose first value names the next segment to unlock. The
 * older "unlocked_segments" file held absolute resource ids, and "application_data" holds
 * tombstones as score-time entries, each ended by "|".
 */
package com.britevo.stayinline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Converts a resource id to the offset from segment_000 used in the saved lists.
     */
    private static int offset(int segment) {
        return segment - R.raw.segment_000;
    }

    /**
     * Builds a fresh model from the current preferences, so each call sees the edits made just
     * before it.
     */
    private GameModel loadedModel() {
        GameModel model = new GameModel(context);
        model.loadLockedSegments();
        model.loadUnlockedSegments();
        return model;
    }

    /**
     * GameDriver.start() nulls this field first, so the manager returned is the one built for the
     * current activity.
     */
    private static TilesManager tiles() {
        return (TilesManager) GameDriver.getStatic(GameView.class, "tiles");
    }

    @Test
    public void theScoresCountUpShowProgressAndATouchStartsANewGame() throws Exception {
        // Progress of 399 plus at least one point from a 1.2 s round passes 400, the level at
        // which the next test unlocks a segment, so level_unlocked plays.
        prefs("shared").edit().putInt("progress", 399).commit();
        MainActivity activity = GameDriver.start();
        GameView game = GameDriver.startPlaying(activity, 1200);
        int score = (int) game.lastOffset / 100;
        GameDriver.loseRound(game);
        ScoresView scores = (ScoresView) GameDriver.content(activity);

        // 2.6 s lets the count-up finish; by then the round's score is the saved best and both
        // sounds have played.
        GameDriver.play(scores, 2600);
        assertEquals(score, prefs("shared").getInt("best_score", 0));
        assertTrue(GameDriver.played(R.raw.personal_best));
        assertTrue(GameDriver.played(R.raw.level_unlocked));

        // Seeking to 500 ms first shows that the touch starting a new game rewinds the soundtrack
        // to 0.
        GameDriver.soundtrack().seekTo(500);
        GameDriver.touch(scores, MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(0, GameDriver.soundtrack().getCurrentPosition());
        // With no earlier tombstones, this round's entry comes first in the saved string.
        assertTrue(prefs("application_data").getString("tombstones", "").startsWith(score + "-"));
        assertTrue(GameDriver.played(R.raw.touch));
        ShadowLooper.idleMainLooper();
        assertTrue(GameDriver.content(activity) instanceof GameView);
    }

    @Test
    public void reachedProgressUnlocksTheNextSegmentAtGameStart() {
        // Progress of 400 at start unlocks the next segment and resets progress to 0.
        prefs("shared").edit().putInt("progress", 400).commit();
        MainActivity activity = GameDriver.start();

        assertEquals(0, prefs("shared").getInt("progress", -1));
        String saved = prefs("unlocked_segments2").getString("elements", "");
        // The newly unlocked segment_009 is saved last, after segment_011.
        assertTrue(saved, saved.endsWith("," + offset(R.raw.segment_011) + "," + offset(R.raw.segment_009)));
        assertEquals(true, GameDriver.getStatic(ScoresView.class, "needsReload"));
        // Eleven unlocked segments still give nine tiles.
        assertEquals(9, tiles().size());

        GameModel model = loadedModel();
        assertEquals(R.raw.segment_015, model.nextSegmentToUnlock);
        assertEquals(1500, model.unlockScore(model.nextSegmentToUnlock));
        assertEquals(0, model.unlockScore(-1));
    }

    @Test
    public void savedSegmentsGiveOneTileEachBelowNine() {
        // The first value names the next segment and the other five are unlocked, so five tiles
        // result.
        prefs("unlocked_segments2").edit().putString("elements", "9,0,1,2,3,4").commit();
        GameDriver.start();
        assertEquals(5, tiles().size());
    }

    @Test
    public void savedSegmentsAreFixedUpMigratedOrDefaulted() {
        GameModel model = loadedModel();
        // With nothing saved, the default set has ten segments with segment_009 next, and gives
        // nine tiles.
        assertEquals(10, model.unlockedSegments.size());
        assertEquals(R.raw.segment_009, model.nextSegmentToUnlock);
        assertEquals(9, new TilesManager(context, model).size());

        // Offsets saved when segment_000 stood 2 further on; the next segment is out of range.
        prefs("unlocked_segments2").edit().putString("elements", "99999,2,3,4").commit();
        // Unlocked offsets 2, 3 and 4 shift down by 2 to segments 000 to 002, and the out-of-range
        // 99999 falls back to segment_009 as next.
        model = loadedModel();
        assertEquals(Arrays.asList(R.raw.segment_000, R.raw.segment_001, R.raw.segment_002),
                model.unlockedSegments);
        assertEquals(R.raw.segment_009, model.nextSegmentToUnlock);

        // A next offset two past segment_012 shifts back the same way.
        prefs("unlocked_segments2").edit().putString("elements", (offset(R.raw.segment_012) + 2) + ",2,3").commit();
        assertEquals(R.raw.segment_012, loadedModel().nextSegmentToUnlock);

        // No valid segment saved, in either format: the default set.
        prefs("unlocked_segments2").edit().putString("elements", "9,x").commit();
        assertEquals(10, loadedModel().unlockedSegments.size());
        // Clearing the new key makes the model fall back to the old unlocked_segments key.
        prefs("unlocked_segments2").edit().clear().commit();
        prefs("unlocked_segments").edit().putString("elements", "5").commit();
        assertEquals(10, loadedModel().unlockedSegments.size());

        // The old format saved absolute ids of another build.
        int base = 0x7f050000;
        prefs("unlocked_segments").edit().putString("elements",
                (base + 9) + "," + base + "," + (base + 1) + "," + (base + offset(R.raw.segment_011))).commit();
        model = loadedModel();
        assertEquals(Arrays.asList(R.raw.segment_000, R.raw.segment_001, R.raw.segment_011),
                model.unlockedSegments);
        assertEquals(R.raw.segment_009, model.nextSegmentToUnlock);

        model = new GameModel(context);
        // With testedSegment set, the unlocked list is segment_000 and that segment alone.
        model.testedSegment = R.raw.segment_020;
        model.loadUnlockedSegments();
        assertEquals(Arrays.asList(R.raw.segment_000, R.raw.segment_020), model.unlockedSegments);
    }

    @Test
    public void aSavedTombstoneShowsOnTheSegmentAtItsDistance() throws Exception {
        // One tombstone with score 1, saved 5 s ago.
        prefs("application_data").edit()
                .putString("tombstones", "1-" + (System.currentTimeMillis() - 5000) + "|").commit();
        MainActivity activity = GameDriver.start();
        GameDriver.startPlaying(activity, 300);

        String text = null;
        for (int i = 0; i < tiles().size(); i++) {
            SegmentDrawable tile = tiles().getTile(i);
            if ((Integer) GameDriver.get(SegmentDrawable.class, tile, "tombstoneScore") == 1) {
                text = (String) GameDriver.get(SegmentDrawable.class, tile, "tombstoneText");
            }
        }
        // The range 5 to 9 seconds allows for time passing during the test.
        assertTrue(text, text.matches("[5-9] s ago"));
    }

    @Test
    @Config(qualifiers = "w320dp-h780dp")
    public void aZeroScoreTombstoneShowsAboveTheStartSegmentOnATallScreen() {
        // On a 780dp-tall screen the view exceeds one 480dp tile (1.5 × 320), leaving room above
        // the start segment, where the score-0 tombstone appears exactly once.
        prefs("application_data").edit()
                .putString("tombstones", "0-" + (System.currentTimeMillis() - 5000) + "|").commit();
        MainActivity activity = GameDriver.start();
        View view = GameDriver.content(activity);
        GameDriver.draw(view);

        int shown = 0;
        for (int i = 0; i < tiles().size(); i++) {
            if ((Integer) GameDriver.get(SegmentDrawable.class, tiles().getTile(i), "tombstoneScore") == 0) {
                shown++;
            }
        }
        assertEquals(1, shown);
    }

    @Test
    public void tombstoneAgesTakeTheLargestUnit() throws Exception {
        long now = System.currentTimeMillis();
        // Ages of 59 s, 61 s, 2 h 1 s and 3 d 1 s; each shows in its largest whole unit, so 61 s
        // reads "1 m ago".
        prefs("application_data").edit().putString("tombstones", "1-" + (now - 59000) + "|2-" + (now - 61000)
                + "|3-" + (now - 2 * 3600000 - 1000) + "|4-" + (now - 3 * 86400000L - 1000) + "|").commit();
        MainActivity activity = GameDriver.start();
        GameView view = (GameView) GameDriver.content(activity);
        SegmentDrawable segment = tiles().getTile(0);
        // setTombstone is private, so it is called by reflection with the segment and two floats.
        Method setTombstone = GameView.class.getDeclaredMethod("setTombstone", SegmentDrawable.class,
                float.class, float.class);
        setTombstone.setAccessible(true);

        String[] expected = {"59 s ago", "1 m ago", "2 h ago", "3 d ago"};
        for (int key = 1; key <= 4; key++) {
            setTombstone.invoke(view, segment, key * 100 - 50, 100);
            assertEquals(expected[key - 1], GameDriver.get(SegmentDrawable.class, segment, "tombstoneText"));
        }
    }

    @Test
    public void pastFiftyTombstonesOnlyTheNewestAreWritten() {
        StringBuilder saved = new StringBuilder();
        // Fifty tombstones with scores 100 to 149.
        for (int score = 100; score < 150; score++) {
            saved.append(score).append("-").append(1000 + score).append("|");
        }
        prefs("application_data").edit().putString("tombstones", saved.toString()).commit();
        GameModel model = new GameModel(context);
        // A globalStartY of 50000 gives the new tombstone a score of 500.
        model.globalStartY = 50000;
        model.saveTombstone();

        String[] written = prefs("application_data").getString("tombstones", "").split("\\|");
        // Of the 51 tombstones only the newest 19 are written: scores 132 to 149, then 500.
        assertEquals(19, written.length);
        assertTrue(written[0].startsWith("132-"));
        assertTrue(written[18].startsWith("500-"));
        // The model still holds all 51; only the saved string is trimmed.
        assertEquals(51, model.getTombstones().size());
    }
}
