/*
 * Checks the application's two back-stack calls against three plain activities that are only
 * created, never resumed, so the only thing that decides which one counts as newest is the order
 * in which they are created.
 */
package com.galrelia.smarthome;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartApplicationTest {

    @Test
    public void clearingTheBackStackFinishesAllButTheNewestActivity() {
        SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();
        Activity first = Robolectric.buildActivity(Activity.class).create().get();
        Activity second = Robolectric.buildActivity(Activity.class).create().get();
        Activity top = Robolectric.buildActivity(Activity.class).create().get();

        // The first call must finish the two older activities and leave the one created last
        // running.
        app.clearBackStackAndRemainTop();
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
        assertFalse(top.isFinishing());

        // Only the newest activity is still unfinished at this point, so this checks that
        // clearAllActivity reaches it as well.
        app.clearAllActivity();
        assertTrue(top.isFinishing());
    }
}
