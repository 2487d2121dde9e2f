/*
 * Robolectric tests of play through GameDriver: starting a round by touching the start circle,
 * failing by leaving the line, pausing when the finger lifts, and the pause menu's sound and info
 * buttons in the bottom corners. The last two tests check SegmentDrawable collision, mirroring and
 * rotation on segments drawn once into a 320 by 640 bitmap.
 */
package com.britevo.stayinline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    @Test
    public void aTouchOnTheStartCirclePlaysTheRound() throws Exception {
        MainActivity activity = GameDriver.start();
        GameView view = (GameView) GameDriver.content(activity);
        GameDriver.draw(view);
        // The start circle sits 50 % across and 60 % down the start segment, on its line.
        float tileHeight = view.getWidth() * 1.5f;
        assertEquals(view.getWidth() / 2, view.touchX, 0);
        // Tiles are 1.5 widths tall, and a circle 60 % down sits 40 % of a tile above the bottom;
        // for a 320-pixel width that is height - (int) (480 * 0.4) = height - 192.
        assertEquals(view.getHeight() - (int) (tileHeight * 0.4f), view.touchY, 0);

        // A touch a fifth of the width off the circle does not start the round: 200 ms later the
        // start segment's top is still one tile above the bottom.
        GameDriver.touch(view, MotionEvent.ACTION_DOWN, view.touchX + view.getWidth() / 5, view.touchY);
        GameDriver.play(view, 200);
        assertEquals(view.getHeight() - tileHeight, view.startY, 0);

        // A twentieth of the width off is close enough; after 1.2 s the round runs and lastOffset
        // has reached at least 100, one score point.
        GameDriver.touch(view, MotionEvent.ACTION_DOWN, view.touchX + view.getWidth() / 20, view.touchY);
        GameDriver.play(view, 1200);
        assertFalse(view.failed);
        assertTrue("1 mm or more", view.lastOffset >= 100);
        assertTrue("the trail follows", view.tail[1] != 0);
    }

    @Test
    public void leavingTheLineEndsTheRoundAndShowsTheScores() throws Exception {
        MainActivity activity = GameDriver.start();
        GameView view = GameDriver.startPlaying(activity, 300);
        // After 300 ms of play the soundtrack is running.
        assertTrue(GameDriver.soundtrack().isPlaying());

        // x = 2 at the left edge is off the line, and the next draw detects the failure.
        GameDriver.touch(view, MotionEvent.ACTION_MOVE, 2, view.touchY);
        GameDriver.draw(view);
        assertTrue(view.failed);
        assertEquals(Color.RED, GameDriver.draw(view).getPixel(1, 1));
        assertTrue(GameDriver.played(R.raw.game_over));
        assertFalse(GameDriver.soundtrack().isPlaying());
        // The score is the offset in hundreds, truncated: an offset of 1234 gives 12.
        int score = (int) view.lastOffset / 100;

        // Two seconds later a draw hands over to the scores, which show with the static banner
        // once the looper runs; the score is saved as progress.
        Thread.sleep(2000);
        GameDriver.draw(view);
        ShadowLooper.idleMainLooper();
        assertTrue(GameDriver.content(activity) instanceof ScoresView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewStatic).getVisibility());
        assertEquals(score, activity.getSharedPreferences("shared", 0).getInt("progress", -1));
    }

    @Test
    public void liftingTheFingerPausesUntilATouchNearTheLiftPoint() throws Exception {
        MainActivity activity = GameDriver.start();
        GameView view = GameDriver.startPlaying(activity, 300);
        View floating = activity.findViewById(R.id.adViewFloating);
        float x = view.touchX;
        float y = view.touchY;

        // Lifting the finger pauses: the floating banner shows and the soundtrack stops.
        GameDriver.touch(view, MotionEvent.ACTION_UP, x, y);
        assertEquals(View.VISIBLE, floating.getVisibility());
        assertFalse(GameDriver.soundtrack().isPlaying());
        float pausedAt = view.startY;
        // A ninth of a 320-pixel width is 35 pixels, too far from the lift point to resume; the
        // eleventh below, 29 pixels, is near enough.
        GameDriver.touch(view, MotionEvent.ACTION_DOWN, x + view.getWidth() / 9, y);
        GameDriver.play(view, 200);
        assertEquals(pausedAt, view.startY, 0);
        assertEquals(View.VISIBLE, floating.getVisibility());

        GameDriver.touch(view, MotionEvent.ACTION_DOWN, x + view.getWidth() / 11, y);
        GameDriver.play(view, 100);
        // Play resumed, so startY moves, the banner hides and the soundtrack plays again.
        assertTrue(view.startY != pausedAt);
        assertEquals(View.INVISIBLE, floating.getVisibility());
        assertTrue(GameDriver.soundtrack().isPlaying());
    }

    @Test
    public void thePauseMenuTogglesSoundAndOpensTheInfoPage() {
        MainActivity activity = GameDriver.start();
        GameView view = (GameView) GameDriver.content(activity);
        GameDriver.draw(view);
        // Five pixels above the bottom edge, where the left corner toggles sound and the right
        // corner opens the info page.
        int bottom = view.getHeight() - 5;

        // The first toggle turns sound off: the setting is saved, the soundtrack stops and sound
        // effects are dropped.
        GameDriver.touch(view, MotionEvent.ACTION_DOWN, 5, bottom);
        assertFalse(activity.getSharedPreferences("settings", 0).getBoolean("sound", true));
        assertFalse(GameDriver.soundtrack().isPlaying());
        CrimsonSounds.play(R.raw.touch);
        assertFalse(GameDriver.played(R.raw.touch));
        GameDriver.touch(view, MotionEvent.ACTION_DOWN, 5, bottom);
        assertTrue(activity.getSharedPreferences("settings", 0).getBoolean("sound", false));
        assertTrue(GameDriver.soundtrack().isPlaying());

        // The right corner starts a view intent with an http URI.
        GameDriver.touch(view, MotionEvent.ACTION_DOWN, view.getWidth() - 5, bottom);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http", intent.getData().getScheme());
    }

    /**
     * Each segment is drawn once into this 320 by 640 bitmap before collision is checked.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 640, Bitmap.Config.ARGB_8888));

    private SegmentDrawable segment(int id) {
        SegmentDrawable segment = TilesManager.createSegment(RuntimeEnvironment.getApplication(), id, 160);
        segment.draw(canvas, new RectF(0, 0, 320, -1));
        return segment;
    }

    @Test
    public void theLineIsHitOnItsOwnSideOnlyAndMirroringFlipsIt() {
        // segment_001 bends to 75 % across at half its height.
        SegmentDrawable segment = segment(R.raw.segment_001);
        float middle = segment.height / 2;
        // The line bends to 75 % of 320, so x = 240 at mid height is on the line and clear, while
        // x = 80 collides, as does the corner at (5, 5).
        assertFalse(segment.doesCollide(240, middle));
        assertTrue(segment.doesCollide(80, middle));
        assertTrue(segment.doesCollide(5, 5));

        // Mirroring swaps the sides: 240 now collides and 80 is clear.
        segment.setMirrored(true);
        assertTrue(segment.doesCollide(240, middle));
        assertFalse(segment.doesCollide(80, middle));

        // A negative id loads the same segment mirrored.
        assertTrue(segment(-R.raw.segment_001).doesCollide(240, middle));
    }

    @Test
    public void aMovingPartTurnsWithTimeCollidesWhereItIsDrawnAndIsNeverMirrored() throws Exception {
        // segment_011 bends to 25 % across; its spinning dot starts 80 % across at half height.
        SegmentDrawable segment = segment(R.raw.segment_011);
        float middle = segment.height / 2;
        // With the line at 25 % (x = 80), x = 70 is clear, while x = 256, 80 % across, meets the
        // spinning dot.
        assertFalse(segment.doesCollide(70, middle));
        assertTrue(segment.doesCollide(256, middle));

        segment.setMirrored(true);
        assertFalse(segment.doesCollide(70, middle));

        // Half a turn brings the dot onto the line.
        segment.rotation = 180;
        assertTrue(segment.doesCollide(70, middle));

        // Two draws 100 ms apart advance rotation with the elapsed time, so it ends above 180.
        segment.drawMoving(canvas, new RectF(0, 0, 320, -1));
        Thread.sleep(100);
        segment.drawMoving(canvas, new RectF(0, 0, 320, -1));
        assertTrue(segment.rotation > 180);
    }
}
