/*
 * Tests SensorStatusAdapter on its own, without an activity. Items are added with addDatas, and
 * each row is built and bound through the adapter's own onCreateViewHolder and onBindViewHolder. A
 * door-sensor adapter checks the date and time columns and the status text for contact, battery
 * and tamper items. A smoke-sensor adapter checks that the same ON value reads differently for
 * another kind of sensor.
 */
package com.galrelia.smarthome.ui.device.door;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.device.door.Content;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Check a security sensor: each history row shows the day and time of the report and what
 * the state means for that kind of sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorStatusAdapterTest {
    /**
     * Captured when the test instance is built, and put back in restoreZone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void historyRowsShowWhenAndWhatTheSensorReported() {
        // The received dates end in Z, so under UTC 10:20:30Z prints unchanged as 10:20:30.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Context context = RuntimeEnvironment.getApplication();
        // Gives the application context an AppCompat theme before the adapter inflates its rows
        // with it.
        context.setTheme(androidx.appcompat.R.style.Theme_AppCompat);

        SensorStatusAdapter door = new SensorStatusAdapter(context, ThingType.VinDoorSensor.getType());
        door.addDatas(Arrays.asList(content("d1_contact", "OFF", "2024-03-05T10:20:30Z"),
                content("d1_contact", "ON", "2024-03-05T10:21:00Z"),
                content("d1_battery", "80", "2024-03-06T00:00:05Z"),
                content("d1_tamper", "2", "2024-03-06T00:00:06Z")));
        // addDatas keeps every item, battery and tamper included: four in, four rows.
        assertEquals(4, door.getItemCount());
        SensorStatusAdapter.DoorViewHolder row = bind(context, door, 0);
        // The date column shows a dash, the short month name and a two-digit day.
        assertEquals("- Mar 05", row.getDate().getText().toString());
        assertEquals("10:20:30", row.getTime().getText().toString());
        // For a door sensor, contact OFF reads as "open" and ON as "close".
        assertEquals(context.getString(R.string.open), row.getStatus().getText().toString());
        assertEquals(context.getString(R.string.close), bind(context, door, 1).getStatus().getText().toString());
        // Battery rows show the battery label, a colon and the value with a percent sign; tamper
        // rows show the state label and the raw value.
        assertEquals(context.getString(R.string.battery_power) + ": 80%", bind(context, door, 2).getStatus().getText().toString());
        assertEquals(context.getString(R.string.state_value_sensor) + ": 2", bind(context, door, 3).getStatus().getText().toString());

        SensorStatusAdapter smoke = new SensorStatusAdapter(context, ThingType.SmokeSensor.getType());
        smoke.addDatas(Arrays.asList(content("s1_smoke", "ON", "2024-03-05T10:20:30Z")));
        assertEquals(context.getString(R.string.has_fire), bind(context, smoke, 0).getStatus().getText().toString());
    }

    private static SensorStatusAdapter.DoorViewHolder bind(Context context, SensorStatusAdapter adapter, int position) {
        // A new holder for each call, with a bare FrameLayout as its parent and view type 0.
        SensorStatusAdapter.DoorViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    private static Content content(String name, String value, String receivedDate) {
        Content content = new Content();
        content.setName(name);
        content.setValue(value);
        content.setReceivedDate(receivedDate);
        return content;
    }
}
