/*
 * A static-only test helper; start() must run first. It clears static fields of GameView,
 * ScoresView and MainActivity by reflection, releases CrimsonSounds and keeps the Robolectric
 * controller for later lifecycle calls. Touches are synthesized MotionEvents passed to
 * dispatchTouchEvent. Frames are drawn into fresh bitmaps, and play() lets real time pass between
 * draws so the game state moves on. Sound state is read from CrimsonSounds' private statics
 * through the same reflection helpers.
 */
package com.britevo.stayinline;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Drives the app as a user does: starts MainActivity past the splash, draws frames and touches
 * the screen. The app keeps static state for its process; each test starts from a new process.
 */
final class GameDriver {

    /**
     * Holds the controller of the activity from the latest start(); tests use it to pause, resume,
     * stop and destroy that activity.
     */
    static ActivityController<MainActivity> controller;

    static MainActivity start() {
        // A null tiles field and a true needsReload make both views rebuild from the preferences,
        // which a test may have written just before calling start().
        setStatic(GameView.class, "tiles", null);
        setStatic(GameView.class, "needsReload", true);
        setStatic(ScoresView.class, "newSegment", null);
        setStatic(ScoresView.class, "needsReload", true);
        // A zero lastCheckTime lies far in the past, so the ten-minute wait between rate-me checks
        // does not block the check at this start.
        setStatic(MainActivity.class, "lastCheckTime", 0L);
        CrimsonSounds.release();
        // Gives every MediaPlayer data source default media info, so the shadow player can prepare
        // and play the soundtrack.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Advancing the main looper three seconds runs the splash's delayed work, so the container
        // holds the game view afterwards.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return controller.get();
    }

    static View content(MainActivity activity) {
        // The current screen is the container's first child; tests cast it to GameView or
        // ScoresView.
        return ((FrameLayout) activity.findViewById(R.id.container)).getChildAt(0);
    }

    /** Touches the start circle and plays for the given time. */
    static GameView startPlaying(MainActivity activity, long millis) throws InterruptedException {
        GameView view = (GameView) content(activity);
        draw(view);
        touch(view, MotionEvent.ACTION_DOWN, view.touchX, view.touchY);
        play(view, millis);
        return view;
    }

    /** Leaves the line and waits out the red screen, until the scores replace the game. */
    static void loseRound(GameView view) throws InterruptedException {
        // x = 2 is at the far left, off the line at the start height, which fails the round.
        touch(view, MotionEvent.ACTION_MOVE, 2, view.touchY);
        draw(view);
        // Two seconds of real time outlast the red screen; the following draw and looper idle
        // carry out the switch to the scores.
        Thread.sleep(2000);
        draw(view);
        ShadowLooper.idleMainLooper();
    }

    static Bitmap draw(View view) {
        // The size comes from the laid-out view; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws frames for the given real time, as the game clock follows System.currentTimeMillis. */
    static void play(View view, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The loop draws at least once and then about every 20 ms, so play(view, 0) still draws
        // one frame.
        do {
            Thread.sleep(20);
            draw(view);
        } while (System.currentTimeMillis() < end);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the final 0 is the meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static boolean played(int sound) {
        SoundPool soundPool = (SoundPool) getStatic(CrimsonSounds.class, "soundPool");
        // Before CrimsonSounds creates its pool, or after release, soundPool is null and no sound
        // counts as played.
        return soundPool != null && shadowOf(soundPool).wasResourcePlayed(sound);
    }

    static MediaPlayer soundtrack() {
        // Null when no soundtrack exists, as with sound switched off or after the activity is
        // destroyed.
        return (MediaPlayer) getStatic(CrimsonSounds.class, "mediaPlayer");
    }

    static Object getStatic(Class<?> type, String name) {
        return get(type, null, name);
    }

    /**
     * A null object reads a static field; getDeclaredField only finds fields declared on that
     * class, not inherited ones.
     */
    static Object get(Class<?> type, Object object, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            // A reflection failure, such as a renamed field, becomes an assertion error, so the
            // test fails and callers need not declare checked exceptions.
            throw new AssertionError(e);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
