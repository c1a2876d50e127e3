/*
 * Drives WelcomeActivity under Robolectric with its buttons and the back key, and checks both the
 * ViewPager position and the flag that AppPreferences.shouldShowIntro reports. Each test builds a
 * fresh activity with start(), acts on it, then uses introPending() to see whether the intro was
 * ended. Get started and Skip both finish the activity and clear the flag. Back on the first slide
 * does neither.
 */
package com.bridalor.app;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private WelcomeActivity start() {
        // Started as MainActivity starts it on a first run.
        Intent intro = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        // setup() takes the activity through create, start and resume, so its views can be found
        // and clicked straight away.
        return Robolectric.buildActivity(WelcomeActivity.class, intro).setup().get();
    }

    private boolean introPending() {
        // True while the intro is still due. The tests expect it true before any action and false
        // once Get started or Skip has been tapped.
        return AppPreferences.getInstance().shouldShowIntro(RuntimeEnvironment.getApplication());
    }

    @Test
    public void nextWalksTheSlidesAndGetStartedEndsTheIntro() {
        WelcomeActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        Button next = activity.findViewById(R.id.btn_next);
        Button getStarted = activity.findViewById(R.id.btn_get_started);
        assertTrue(introPending());

        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        next.performClick();
        next.performClick();
        // Three taps from slide 0 reach index 3, the last slide, where the button row changes.
        assertEquals(3, pager.getCurrentItem());
        // On the last slide only Get started is left.
        assertEquals(View.VISIBLE, getStarted.getVisibility());
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_skip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutDots).getVisibility());

        getStarted.performClick();
        assertTrue(activity.isFinishing());
        assertFalse(introPending());
    }

    @Test
    public void skipEndsTheIntro() {
        WelcomeActivity activity = start();
        activity.findViewById(R.id.btn_skip).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(introPending());
    }

    @Test
    public void backStepsOneSlideBackAndStaysOnTheFirst() {
        WelcomeActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        activity.findViewById(R.id.btn_next).performClick();

        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        // A second back press on slide 0 must neither take the pager below 0 nor finish the
        // activity. The intro also stays pending.
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        assertTrue(introPending());
    }
}
