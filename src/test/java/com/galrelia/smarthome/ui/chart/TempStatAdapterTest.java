/*
 * Tests TempStatAdapter as a list adapter: the sensor type set before addDatas picks the unit
 * appended to each value, the hour gets an "h" suffix, and a second addDatas replaces the earlier
 * rows instead of appending.
 */
package com.galrelia.smarthome.ui.chart;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.device.StatisticInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TempStatAdapterTest {

    @Test
    public void rowsShowTheHourAndTheValueInTheSensorsUnitAndNewDataReplacesOld() {
        Context context = RuntimeEnvironment.getApplication();
        // Rows are inflated with this context, so it gets an AppCompat theme before the adapter is
        // built.
        context.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        TempStatAdapter adapter = new TempStatAdapter(context);
        adapter.setType(ParamsConstant.Sensor.Humidity);
        // Rows keep list order: index 0 is the reading at hour 14, so "61.5" with the humidity
        // unit reads "61.5%".
        adapter.addDatas(Arrays.asList(new StatisticInfo("61.5", "2024-03-05", "14"),
                new StatisticInfo("60", "2024-03-05", "13")));
        assertEquals(2, adapter.getCount());

        View row = adapter.getView(0, null, new FrameLayout(context));
        assertEquals("14h", ((TextView) row.findViewById(R.id.txt_hour)).getText().toString());
        assertEquals("61.5%", ((TextView) row.findViewById(R.id.txt_value)).getText().toString());

        adapter.setType(ParamsConstant.Sensor.CO2);
        adapter.addDatas(Collections.singletonList(new StatisticInfo("420", "2024-03-04", "23")));
        // One row after two proves replacement; appending would give 3.
        assertEquals(1, adapter.getCount());
        // Passing the old row as convertView takes the recycled path, where the unit must follow
        // the new type: "420" becomes "420ppm".
        row = adapter.getView(0, row, new FrameLayout(context));
        assertEquals("420ppm", ((TextView) row.findViewById(R.id.txt_value)).getText().toString());
    }
}
