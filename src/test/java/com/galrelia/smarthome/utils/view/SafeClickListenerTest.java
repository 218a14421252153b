/*
 * Checks that setSafeOnClickListener lets a first click through, drops a second one at the same
 * clock time, and lets another through once the clock has moved on by one second.
 */
package com.galrelia.smarthome.utils.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class SafeClickListenerTest {

    @Test
    public void aSecondTapWithinASecondIsIgnored() {
        int[] clicks = {0};
        View button = new View(RuntimeEnvironment.getApplication());
        SafeClickListenerKt.setSafeOnClickListener(button, v -> {
            clicks[0]++;
            return Unit.INSTANCE;
        });

        button.performClick();
        button.performClick();
        assertEquals(1, clicks[0]);

        // Robolectric's clock stands still until it is advanced, so the first two clicks share one
        // time, and a one-second step is enough to make the next click count.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        button.performClick();
        assertEquals(2, clicks[0]);
    }
}
