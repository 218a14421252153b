/*
 * Tests that NonSwipeableViewPager ignores touch: a drag from x 500 to x 10, which would swipe an
 * ordinary ViewPager forward, leaves it on page 0, while setCurrentItem still moves to any page.
 */
package com.galrelia.smarthome.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NonSwipeableViewPagerTest {

    @Test
    public void pagesChangeOnlyThroughSetCurrentItem() {
        NonSwipeableViewPager pager = new NonSwipeableViewPager(RuntimeEnvironment.getApplication());
        // A three-page adapter of bare views, enough for the pager to have pages to move to.
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 3; }
            @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object) { return view == object; }
            @NonNull @Override public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
            @Override public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500f, 100f, 0);
        // Both intercept and touch handling refuse the down event, so the pager never begins a
        // drag.
        assertFalse(pager.onInterceptTouchEvent(down));
        assertFalse(pager.onTouchEvent(down));
        // The move and up go through dispatchTouchEvent like a real gesture, sharing the down's
        // start time.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10f, 100f, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10f, 100f, 0));
        assertEquals(0, pager.getCurrentItem());

        // false turns off smooth scrolling, so the item changes at once with no animation to wait
        // for.
        pager.setCurrentItem(2, false);
        assertEquals(2, pager.getCurrentItem());
    }
}
