/*
 * Robolectric tests for SmartPlugChartFragment. Each seeds timestamped plug1_ap measurements for a
 * smart plug in the cloud, opens the chart over the dashboard through chartOf, and reads the first
 * data set of its LineChart. Expected points are averages per hour for today, or per six hours
 * over a picked range, in time order. Readings outside the range or under another measurement name
 * are expected to be left out. The calendar test drives the framework CalendarView in the date
 * dialog, finding a day's cell through reflection on the platform's SimpleMonthView and
 * dispatching raw touches on it.
 */
package com.galrelia.smarthome.ui.chart.smartplug;

import static com.galrelia.smarthome.utils.CallApiHelperTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.Touch;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragmentTest;
import com.galrelia.smarthome.ui.mode.CloudHomeTest;
import com.galrelia.smarthome.utils.FragmentUtils;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A device's chart: the smart plug's chart screen, opened as the device screen opens it, asks the
 * cloud for today's power by the hour and draws one point per hour that has readings, in time order.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartPlugChartFragmentTest extends CloudHomeTest {
    /**
     * Readings are added out of time order to show the chart orders points by time.
     */
    @Test
    public void chartHoldsTheHourlyAveragesOfTodaysReadings() throws Exception {
        DeviceEntity plug = CurtainOneLayerFragmentTest.device(bearer, home, ThingType.SmartPlug.getType(), "Kettle plug",
                new HashMap<>());
        Instant today = midnight().toInstant();
        // Trace: 01:10 gives 10 and 01:40 gives 30, averaging 20 for hour 1; 03:20 gives 50 for
        // hour 3; the "switch" reading is another measurement, and 23:50 yesterday lies before
        // today.
        cloud.addMeasurement(plug.getDeviceToken(), "plug1_ap", today.plusSeconds(3 * 3600 + 1200), 50);
        cloud.addMeasurement(plug.getDeviceToken(), "plug1_ap", today.plusSeconds(3600 + 600), 10);
        cloud.addMeasurement(plug.getDeviceToken(), "plug1_ap", today.plusSeconds(3600 + 2400), 30);
        cloud.addMeasurement(plug.getDeviceToken(), "switch", today.plusSeconds(3600 + 900), 1);
        cloud.addMeasurement(plug.getDeviceToken(), "plug1_ap", today.minusSeconds(600), 70);

        SmartPlugChartFragment screen = chartOf(plug);

        ILineDataSet points = chart(screen).getData().getDataSetByIndex(0);
        // Two entries, for hours 1 and 3; hours without readings get no point.
        assertEquals(2, points.getEntryCount());
        assertEquals(20f, points.getEntryForIndex(0).getY(), 0.01f);
        assertEquals(50f, points.getEntryForIndex(1).getY(), 0.01f);
    }

    /** The current wattage meter shows today's latest hourly average, not an earlier one. */
    @Test
    public void currentWattageShowsTodaysLatestReading() throws Exception {
        DeviceEntity plug = CurtainOneLayerFragmentTest.device(bearer, home, ThingType.SmartPlug.getType(), "Kettle plug",
                new HashMap<>());
        Instant today = midnight().toInstant();
        cloud.addMeasurement(plug.getDeviceToken(), "plug1_ap", today.plusSeconds(3600 + 600), 20);
        // The meter should take hour 3's average, 50, over hour 1's 20.
        cloud.addMeasurement(plug.getDeviceToken(), "plug1_ap", today.plusSeconds(3 * 3600 + 1200), 50);

        SmartPlugChartFragment screen = chartOf(plug);

        View meter = screen.requireView().findViewById(R.id.capacity_third);
        // The value text holds just the number, with no unit.
        assertEquals("50", ((TextView) Touch.usable(meter.findViewById(R.id.txt_value))).getText().toString());
    }

    /**
     * The chart's date button opens the calendar; the days from two days ago to today, picked
     * there, ask the cloud for that range and the chart shows its readings, by six hours.
     */
    @Test
    public void dateButtonAsksForTheDaysPickedAndShowsTheirReadings() throws Exception {
        DeviceEntity plug = CurtainOneLayerFragmentTest.device(bearer, home, ThingType.SmartPlug.getType(), "Kettle plug",
                new HashMap<>());
        Calendar today = midnight();
        Calendar twoDaysAgo = (Calendar) today.clone();
        twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
        Instant first = twoDaysAgo.toInstant();
        // Trace by six hours from two days ago at 00:00: 90, fourteen hours earlier, is outside
        // the range; 10 at 01:00 and 30 at 02:00 share the first slot, averaging 20; +37 h lands
        // the next afternoon with 40; today's 01:00 gives 50.
        cloud.addMeasurement(plug.getDeviceToken(), "plug1_ap", first.minusSeconds(3600 * 14), 90);
        cloud.addMeasurement(plug.getDeviceToken(), "plug1_ap", first.plusSeconds(3600), 10);
        cloud.addMeasurement(plug.getDeviceToken(), "plug1_ap", first.plusSeconds(2 * 3600), 30);
        cloud.addMeasurement(plug.getDeviceToken(), "plug1_ap", first.plusSeconds(37 * 3600), 40);
        cloud.addMeasurement(plug.getDeviceToken(), "plug1_ap", today.toInstant().plusSeconds(3600), 50);

        SmartPlugChartFragment screen = chartOf(plug);
        Touch.tap(screen.requireView(), R.id.date_timeline);
        // The date button's dialog shows asynchronously, so the test waits until the latest dialog
        // is a showing AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog calendar = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the first day and then today marks the range the positive button sends.
        pickDay(calendar, twoDaysAgo);
        pickDay(calendar, today);
        Touch.tap(calendar.getButton(AlertDialog.BUTTON_POSITIVE));

        // Today's chart already held one point, so waiting for exactly three entries tells the new
        // range's data apart from it.
        waitFor(() -> chart(screen).getData() != null && chart(screen).getData().getDataSetByIndex(0).getEntryCount() == 3);
        ILineDataSet points = chart(screen).getData().getDataSetByIndex(0);
        assertEquals(20f, points.getEntryForIndex(0).getY(), 0.01f);
        assertEquals(40f, points.getEntryForIndex(1).getY(), 0.01f);
        assertEquals(50f, points.getEntryForIndex(2).getY(), 0.01f);
    }

    /** The dashboard, then the plug's chart over it, once it holds a chart (device info's power row opens it there). */
    private SmartPlugChartFragment chartOf(DeviceEntity plug) throws Exception {
        showDashboard();
        SmartPlugChartFragment screen = new SmartPlugChartFragment();
        Bundle arguments = new Bundle();
        // The plug goes into the arguments as a Serializable under the device_data key.
        arguments.putSerializable("device_data", plug);
        screen.setArguments(arguments);
        FragmentUtils.INSTANCE.addFragment(activity.getSupportFragmentManager(), screen, R.id.content, true);
        // Returned only once the view exists and the chart has data, so callers can read points at
        // once.
        waitFor(() -> screen.getView() != null && chart(screen).getData() != null);
        return screen;
    }

    /** Today, at midnight. */
    private static Calendar midnight() {
        // Calendar.getInstance takes the current time in the default zone; the four set calls
        // clear the time of day.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight;
    }

    /** A tap on the day's cell of the calendar's month page, once the calendar shows that month. */
    private static void pickDay(AlertDialog dialog, Calendar day) throws Exception {
        CalendarView calendar = find(dialog.getWindow().getDecorView(), CalendarView.class);
        // setDate moves the calendar to the day's month, so that month's page is laid out for the
        // search below.
        calendar.setDate(day.getTimeInMillis());
        Touch.usable(calendar);
        Class<?> monthType = Class.forName("android.widget.SimpleMonthView");
        View month = null;
        // Several month pages can be attached; only a shown one with a visible rectangle is kept,
        // and the last if more than one pass.
        for (View page : all(calendar, monthType)) if (page.isShown() && page.getGlobalVisibleRect(new Rect())) month = page;
        Touch.usable(month);
        // getBoundsForDay is not public on SimpleMonthView, so it is made accessible to fill the
        // day's cell rectangle in the page's coordinates.
        Method bounds = monthType.getDeclaredMethod("getBoundsForDay", int.class, Rect.class);
        bounds.setAccessible(true);
        Rect cell = new Rect();
        bounds.invoke(month, day.get(Calendar.DAY_OF_MONTH), cell);
        // A down and an up at the cell's centre with one downTime form a single tap on that day.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            month.dispatchTouchEvent(MotionEvent.obtain(now, now, action, cell.exactCenterX(), cell.exactCenterY(), 0));
        }
    }

    /**
     * The first match of a depth-first walk, or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        java.util.List<View> found = all(view, type);
        return found.isEmpty() ? null : type.cast(found.get(0));
    }

    /**
     * A recursive pre-order walk: a view is added before any of its descendants.
     */
    private static java.util.List<View> all(View view, Class<?> type) {
        java.util.List<View> found = new java.util.ArrayList<>();
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private static LineChart chart(SmartPlugChartFragment screen) {
        return screen.requireView().findViewById(R.id.chart);
    }
}
