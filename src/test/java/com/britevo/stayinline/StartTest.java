/*
 * Checks under Robolectric that MainActivity keeps its splash up until the three-second mark and
 * then shows the game: a GameView in the container, the static banner gone and the floating banner
 * invisible. The main looper is advanced by hand in two steps.
 */
package com.britevo.stayinline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashShowsForThreeSecondsThenTheGame() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At 2900 ms, just short of the switch, the container is not yet in the view tree.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(activity.findViewById(R.id.container));

        // Another 100 ms brings the clock to 3000 ms, when the delayed switch should have run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        FrameLayout container = activity.findViewById(R.id.container);
        assertTrue(container.getChildAt(0) instanceof GameView);
        assertEquals(View.GONE, activity.findViewById(R.id.adViewStatic).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adViewFloating).getVisibility());
    }
}
