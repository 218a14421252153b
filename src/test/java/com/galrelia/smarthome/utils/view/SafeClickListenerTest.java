package com.galrelia.smarthome.utils.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class SafeClickListenerTest {

    @Test
    public void aSecondTapWithinASecondIsIgnored() {
        int[] clicks = {0};
        View button = new View(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SafeClickListenerKt.setSafeOnClickListener(button, v -> {
            clicks[0]++;
            return Unit.INSTANCE;
        });

        button.performClick();
        button.performClick();
        assertEquals(1, clicks[0]);

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        button.performClick();
        assertEquals(2, clicks[0]);
    }
}
