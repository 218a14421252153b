/*
 * Checks FragmentUtils on a FragmentActivity whose only content is a container with id 1: two
 * fragments are added there, one back step leaves the first on top, and removeAllFragment empties
 * the manager.
 */
package com.galrelia.smarthome.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentUtilsTest {

    @Test
    public void screensStackUpAndBackReturnsToThePreviousOne() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(1);
        activity.setContentView(container);
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment first = new Fragment();
        Fragment second = new Fragment();

        FragmentUtils.INSTANCE.addFragment(fm, first, 1, false);
        // Afterwards the back stack holds a single entry, so of the two adds only this one, with
        // its extra flags and its name "second", can be popped.
        FragmentUtils.INSTANCE.addFragment(fm, second, 1, true, true, "second");
        // Runs the committed adds now, so that getTopShow and the back-stack count see them.
        fm.executePendingTransactions();
        assertSame(second, FragmentUtils.INSTANCE.getTopShow(fm));
        assertEquals(1, fm.getBackStackEntryCount());

        fm.popBackStackImmediate();
        assertSame(first, FragmentUtils.INSTANCE.getTopShow(fm));

        // The removal is run by the executePendingTransactions call that follows, before
        // getFragments is checked.
        FragmentUtils.INSTANCE.removeAllFragment(fm);
        fm.executePendingTransactions();
        assertTrue(fm.getFragments().isEmpty());
    }
}
