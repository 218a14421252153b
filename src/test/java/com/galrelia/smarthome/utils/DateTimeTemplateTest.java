/*
 * Checks DateTimeTemplate.format on one evening time and then at midnight: %k% is the 12-hour hour
 * without padding, and %AA% is PM or AM.
 */
package com.galrelia.smarthome.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class DateTimeTemplateTest {

    @Test
    public void recordingNamesFollowTheTemplate() {
        Calendar time = Calendar.getInstance();
        time.set(2020, Calendar.DECEMBER, 5, 21, 7);
        assertEquals("REC_9:07PM_05122020",
                DateTimeTemplate.INSTANCE.format(time, "REC_%k%:%ii%%AA%_%dd%%mm%%y%"));
        // Hour 0 shows as 12 AM, not 0.
        time.set(Calendar.HOUR_OF_DAY, 0);
        assertEquals("12:07 AM_05/12/20",
                DateTimeTemplate.INSTANCE.format(time, "%k%:%ii% %AA%_%dd%/%mm%/%yy%"));
    }
}
