/*
 * Checks the first-run intro end to end: the app's launch intent opens SplashScreen, which shows a
 * three-page pager whose Next button walks the pages and, on the last one, starts
 * DashboardActivity and finishes. A second SplashScreen built from the same intent skips the intro
 * and goes straight on, so the seen-intro state outlives the first activity. Each test builds two
 * activities, and tearDown destroys both and clears the shared preferences.
 */
package com.galrelia.smarthome.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    /**
     * The second controller is only built after the first has gone through the whole intro, so the
     * later start sees whatever the first one stored.
     */
    private ActivityController<SplashScreen> first;
    private ActivityController<SplashScreen> second;

    /** PreferencesUtiles keeps the first application's preferences for the whole sandbox: the intro's flag must not reach other tests. */
    @After
    public void tearDown() {
        first.destroy();
        second.destroy();
        PreferencesUtiles.getSp(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /** A first run shows the three-page intro; Next on its last page moves on to the dashboard. */
    @Test
    public void firstRunShowsTheIntroAndNextOnItsLastPageStartsTheDashboard() {
        Context context = RuntimeEnvironment.getApplication();
        // The package's launch intent is used rather than a hand-made one, so the assertion below
        // also proves the manifest makes SplashScreen the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        first = Robolectric.buildActivity(SplashScreen.class, launch).setup();
        SplashScreen splash = first.get();

        ViewPager pager = splash.findViewById(R.id.pager_intro);
        Button next = splash.findViewById(R.id.btn_next);
        assertEquals(3, pager.getAdapter().getCount());
        // Two taps from page 0 move the pager 0 → 1 → 2, which is the last of the three pages;
        // there the button's label switches to the experience string.
        Touch.tap(next);
        Touch.tap(next);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(context.getString(R.string.experience), next.getText().toString());
        // Next on the earlier pages only turns pages, so no activity has been started yet.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The third tap, made on the last page, is the one that leaves the intro.
        Touch.tap(next);
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The intro is seen once: the next start goes on to the dashboard at once.
        second = Robolectric.buildActivity(SplashScreen.class, launch).setup();
        SplashScreen again = second.get();
        // The pager is absent because the intro layout is never shown on this start.
        assertNull(again.findViewById(R.id.pager_intro));
        assertEquals(DashboardActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
