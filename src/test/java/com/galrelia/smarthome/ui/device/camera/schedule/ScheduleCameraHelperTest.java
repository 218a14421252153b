package com.galrelia.smarthome.ui.device.camera.schedule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rule a camera's alert schedule rests on: the camera keeps schedules in UTC, so when
 * the start time's UTC date differs from the local one, every chosen weekday moves with it, wrapping
 * around the week's end; the date comparison holds across a year's end.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleCameraHelperTest {

    @Test
    public void weekdaysMoveWithTheDateAndWrapAroundTheWeek() {
        assertEquals("SU,SA", ScheduleCameraHelperKt.getListDaysOffsetFromListDaysSelected("MO,SU", OffsetDayOfWeek.TYPE_DECREASE));
        assertEquals("TU,MO", ScheduleCameraHelperKt.getListDaysOffsetFromListDaysSelected("MO,SU", OffsetDayOfWeek.TYPE_INCREASE));
        assertEquals("MO,SU", ScheduleCameraHelperKt.getListDaysOffsetFromListDaysSelected("MO,SU", OffsetDayOfWeek.TYPE_SAME));
    }

    @Test
    public void datesCompareAcrossTheYearsEnd() {
        assertEquals(1, ScheduleCameraHelperKt.isCompareDay("1-1-2027 0:30", "31-12-2026 17:30"));
        assertEquals(-1, ScheduleCameraHelperKt.isCompareDay("31-12-2026 23:30", "1-1-2027 6:30"));
        assertEquals(0, ScheduleCameraHelperKt.isCompareDay("9-3-2026 1:00", "9-3-2026 8:00"));
    }
}
