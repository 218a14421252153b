package com.galrelia.smarthome.ui.device.plan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrelia.smarthome.ui.device.plan.schedule.ScheduleDetailFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rule the four plan screens apply to every schedule_status message from MQTT: one message
 * per 500 ms gets through, and after more than five rejected in a burst nothing gets through
 * until 2 s after the last accepted one.
 */
@RunWith(RobolectricTestRunner.class)
public class BasePlanFragmentTest {

    @Test
    public void scheduleStatusBurstIsThrottledThenBlocked() {
        ScheduleDetailFragment fragment = new ScheduleDetailFragment();
        ShadowLooper clock = shadowOf(Looper.getMainLooper());
        // The emulated clock starts near zero, where the last accepted time 0 is still recent.
        clock.idleFor(Duration.ofSeconds(10));

        assertFalse(fragment.needIgnoreReceiveDataFromMQTT(500));
        for (int i = 0; i < 6; i++) {
            assertTrue(fragment.needIgnoreReceiveDataFromMQTT(500));
        }

        clock.idleFor(Duration.ofMillis(600));
        assertTrue("six rejected: blocked for 2 s", fragment.needIgnoreReceiveDataFromMQTT(500));

        clock.idleFor(Duration.ofMillis(1500));
        assertFalse(fragment.needIgnoreReceiveDataFromMQTT(500));
        assertTrue(fragment.needIgnoreReceiveDataFromMQTT(500));
    }
}
